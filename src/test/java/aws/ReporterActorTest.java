/*
 * Checks Sqs.ReporterActor, which takes the Start and Stop messages of replacers and hands the
 * master one Stop that carries the sum of the counts it received. The first test checks that the
 * report waits until there are as many Stops as Starts, and the second that a receive timeout
 * sends the report early. Both tests then check that a later run is counted from zero.
 */
package aws;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.ReceiveTimeout;
import akka.testkit.JavaTestKit;

import aws.ReplaceDnaAccountFromQueueToTempQueueActor.Start;
import aws.ReplaceDnaAccountFromQueueToTempQueueActor.Stop;

import org.junit.AfterClass;
import org.junit.Test;

public class ReporterActorTest {

    private static final ActorSystem system = ActorSystem.create("reporter-test");

    @AfterClass
    public static void shutdown() {
        system.shutdown();
    }

    @Test
    public void reportsOnceEveryStartedReplacerHasStoppedThenCountsTheNextRunAfresh() {
        JavaTestKit master = new JavaTestKit(system);
        ActorRef reporter = system.actorOf(Sqs.ReporterActor.props(master.getRef()));
        reporter.tell(new Start(), null);
        reporter.tell(new Start(), null);
        reporter.tell(new Stop(10, 2, "first"), null);
        // Only one of the two started replacers has stopped, so the master must get nothing yet;
        // the second Stop then makes 2 + 3 = 5.
        master.expectNoMsg(JavaTestKit.duration("300 milliseconds"));
        reporter.tell(new Stop(10, 3, "first"), null);
        assertEquals(5, master.expectMsgClass(Stop.class).getNumberOfMessages());
        master.expectNoMsg(JavaTestKit.duration("300 milliseconds"));

        // A new run with a Start and a Stop of 1 must report 1, not 6, so the totals of the last
        // run were dropped.
        reporter.tell(new Start(), null);
        reporter.tell(new Stop(10, 1, "second"), null);
        assertEquals(1, master.expectMsgClass(Stop.class).getNumberOfMessages());
    }

    @Test
    public void onReceiveTimeoutReportsWhatItHasThenCountsTheNextRunAfresh() {
        JavaTestKit master = new JavaTestKit(system);
        ActorRef reporter = system.actorOf(Sqs.ReporterActor.props(master.getRef()));
        reporter.tell(new Start(), null);
        reporter.tell(new Start(), null);
        reporter.tell(new Stop(10, 2, "first"), null);
        // Sent by hand in place of Akka's timeout, so the report carries the 2 counted so far even
        // though one Start has no Stop.
        reporter.tell(ReceiveTimeout.getInstance(), null);
        assertEquals(2, master.expectMsgClass(Stop.class).getNumberOfMessages());

        reporter.tell(new Start(), null);
        reporter.tell(new Stop(10, 4, "second"), null);
        assertEquals(4, master.expectMsgClass(Stop.class).getNumberOfMessages());
    }
}
