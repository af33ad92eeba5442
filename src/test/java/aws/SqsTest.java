package aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;
import akka.testkit.JavaTestKit;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sqs.SqsStandIn;

import scala.concurrent.duration.FiniteDuration;

/**
 * The jobs in the order the start runs them, against the SQS stand-in. Sqs keeps static state,
 * so the whole flow stays in this class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SqsTest {

    private static final FiniteDuration RUN_TIMEOUT = JavaTestKit.duration("60 seconds");
    private static final List<String> IDS = Arrays.asList("id-1", "id-2", "id-3");

    private static final ActorSystem system = ActorSystem.create("sqs-test");
    private static final JavaTestKit receiver = new JavaTestKit(system);
    private static final JavaTestKit master = new JavaTestKit(system);
    private static HttpsServer standIn;
    private static AmazonSQS sqs;
    private static String oldQueueUrl;
    private static String queueUrl;

    @BeforeClass
    public static void initialize() throws Exception {
        standIn = SqsStandIn.start();
        sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(Region.getRegion(Regions.US_EAST_1));
        // Listed first, and its name ends with the accounts queue's name.
        oldQueueUrl = sqs.createQueue("old-accounts").getQueueUrl();
        queueUrl = sqs.createQueue("accounts").getQueueUrl();
        Sqs.initializeWithTempQueue(system, "accounts", "US_EAST_1", receiver.getRef(), master.getRef());
    }

    @AfterClass
    public static void shutdown() {
        system.shutdown();
        standIn.stop(0);
    }

    @Test
    public void a_eachNewIdLandsAsOneMessageInTheQueueOfThatName() throws Exception {
        for (String id : IDS) {
            Sqs.informAboutNewDnaAccountId(id);
        }
        // The sends give no acknowledgement, so the test pauses a second, as Main does, before it
        // reads the queues.
        Thread.sleep(1000);
        // old-accounts must stay empty, which shows the ids went to the queue named exactly
        // accounts and not to the first listed url that ends with that name.
        assertEquals(new ArrayList<String>(), receiveAll(oldQueueUrl));
        List<String> bodies = receiveAll(queueUrl);
        // Sorted because the actors may send the ids in any order.
        bodies.sort(null);
        assertEquals(IDS, bodies);
    }

    @Test
    public void b_fetchHandsEachIdToTheReceiverOnceAndEmptiesTheQueue() throws Exception {
        for (String id : IDS) {
            Sqs.informAboutNewDnaAccountId(id);
        }
        Thread.sleep(1000);
        Sqs.fetchAllDnaAccountIdAndSendItTo();
        // The fetch gives the master one Stop, whose count 3 is the number of ids moved into the
        // temp queue.
        assertEquals(3, master.expectMsgClass(RUN_TIMEOUT, ReplaceDnaAccountFromQueueToTempQueueActor.Stop.class).getNumberOfMessages());
        // expectMsgAllOf accepts the three ids in any order, and the silent second that follows
        // shows that none arrived twice.
        receiver.expectMsgAllOf(IDS.toArray());
        receiver.expectNoMsg(JavaTestKit.duration("1 second"));
        master.expectNoMsg(JavaTestKit.duration("1 second"));
        // The fetched messages must have been deleted, or receiveAll would still find them here.
        assertEquals(new ArrayList<String>(), receiveAll(queueUrl));
    }

    @Test
    public void c_replaceMovesEveryIdBackToTheQueue() throws Exception {
        Sqs.replaceEverythingFromTempToQueue();
        assertEquals(3, master.expectMsgClass(RUN_TIMEOUT, ReplaceDnaAccountFromQueueToTempQueueActor.Stop.class).getNumberOfMessages());
        master.expectNoMsg(JavaTestKit.duration("1 second"));
        // Moving the ids back must not hand them to the receiver again.
        receiver.expectNoMsg(JavaTestKit.duration("1 second"));
        List<String> bodies = receiveAll(queueUrl);
        bodies.sort(null);
        assertEquals(IDS, bodies);
    }

    @Test
    public void d_deleteTempQueueRemovesIt() {
        // Three queues: old-accounts, accounts and the temp queue that Sqs made.
        assertEquals(3, sqs.listQueues().getQueueUrls().size());
        Sqs.deleteTempQueue();
        // The two test queues remain, in creation order, so only the temp queue was removed.
        assertEquals(Arrays.asList(oldQueueUrl, queueUrl), sqs.listQueues().getQueueUrls());
    }

    /**
     * Receives and deletes until the queue gives nothing more.
     */
    private static List<String> receiveAll(String url) {
        List<String> bodies = new ArrayList<String>();
        List<Message> messages;
        // Loops because one receive gives at most 10 messages. Deleting each message keeps it from
        // coming back in a later test once its 30 seconds of hiding are over.
        do {
            messages = sqs.receiveMessage(new ReceiveMessageRequest(url).withMaxNumberOfMessages(10)).getMessages();
            List<DeleteMessageBatchRequestEntry> entries = new ArrayList<DeleteMessageBatchRequestEntry>();
            for (Message message : messages) {
                bodies.add(message.getBody());
                entries.add(new DeleteMessageBatchRequestEntry(message.getMessageId(), message.getReceiptHandle()));
            }
            // The delete is skipped when nothing was received, since SQS refuses a
            // DeleteMessageBatch that has no entries.
            if (!entries.isEmpty()) {
                sqs.deleteMessageBatch(url, entries);
            }
        } while (!messages.isEmpty());
        return bodies;
    }
}
