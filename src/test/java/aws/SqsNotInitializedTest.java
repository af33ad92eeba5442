/*
 * Checks Sqs before and during initialization. Each public call must refuse with a
 * ServiceException while Sqs is uninitialized. Initialize must reject a null or empty name or
 * region, and a null system, without becoming initialized. A successful initialize must create a
 * queue that is missing. The method names fix the run order, because the first two tests need Sqs
 * uninitialized and the last one initializes it.
 */
package aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorSystem;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.sun.net.httpserver.HttpsServer;

import exceptions.ServiceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sqs.SqsStandIn;

/**
 * Needs a Sqs that nothing has initialized yet, so it runs in a JVM of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SqsNotInitializedTest {

    private static final ActorSystem system = ActorSystem.create("not-initialized-test");
    private static HttpsServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The SDK clients, both the one in Sqs and the one in c_, reach this local server in place
        // of SQS.
        standIn = SqsStandIn.start();
    }

    @AfterClass
    public static void shutdown() {
        system.shutdown();
        standIn.stop(0);
    }

    @Test
    public void a_everyCallBeforeInitializeIsRefused() {
        Runnable[] calls = {
                Sqs::getActorSystem,
                () -> Sqs.informAboutNewDnaAccountId("id-1"),
                Sqs::fetchAllDnaAccountIdAndSendItTo,
                Sqs::replaceEverythingFromTempToQueue,
                Sqs::deleteTempQueue};
        for (Runnable call : calls) {
            try {
                call.run();
                fail("Sqs ran a call before initialize");
            } catch (ServiceException e) {
                // The message is checked as well, so a ServiceException thrown for some other
                // reason does not pass.
                assertEquals("Sqs has not been initialized correctly", e.getMessage());
            }
        }
    }

    @Test
    public void b_initializeRefusesNullOrEmptyArguments() {
        String[][] namesAndRegions = {{null, "US_EAST_1"}, {"", "US_EAST_1"}, {"accounts", null}, {"accounts", ""}};
        for (String[] nameAndRegion : namesAndRegions) {
            try {
                Sqs.initialize(system, nameAndRegion[0], nameAndRegion[1]);
                fail("initialize took " + nameAndRegion[0] + ", " + nameAndRegion[1]);
            } catch (ServiceException expected) {
            }
        }
        try {
            Sqs.initialize(null, "accounts", "US_EAST_1");
            fail("initialize took no actor system");
        } catch (ServiceException expected) {
        }
        // Shows that none of the refused calls above left state behind, since a_ proved that
        // getActorSystem throws while Sqs is uninitialized.
        try {
            Sqs.getActorSystem();
            fail("a refused initialize left Sqs initialized");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void c_initializeCreatesTheQueueWhenItIsMissing() {
        Sqs.initialize(system, "new-accounts", "US_EAST_1");
        assertEquals(system, Sqs.getActorSystem());
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(Region.getRegion(Regions.US_EAST_1));
        assertTrue(sqs.listQueues().getQueueUrls().get(0).endsWith("/new-accounts"));
    }
}
