/*
 * Holds process-wide SQS state in static fields and wires up the actors that write to and shuffle
 * the accounts queue. initialize must run first. It keeps the first actor system, builds one
 * client for the region, finds or creates the accounts queue and starts the writer router; later
 * calls only replace the stored queue name. initializeWithTempQueue adds a uniquely named temp
 * queue and two broadcast routers of pollers, one moving main to temp and forwarding bodies, the
 * other moving temp back, each reporting through its own ReporterActor. The remaining public
 * methods check initialization, look a router up by name and send it a String or a Start.
 */
package aws;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorFactory;
import akka.routing.BroadcastRouter;
import akka.routing.RoundRobinRouter;

import audit.RouterNames;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;

import dna.BaseActor;

import exceptions.ServiceException;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

/**
 * Amazon SQS access.
 * The Actor system can be only one.
 */
public class Sqs {

    private static final Logger logger = LoggerFactory.getLogger(Sqs.class);

    /**
     * One client, handed to every actor created here.
     */
    private static AmazonSQS sqs;
    private static ActorSystem system;

    /**
     * Routees per router. A broadcast Start reaches all 100 replacers, so 100 pollers drain the
     * same queue at once and a reporter can receive 100 Starts and 100 Stops.
     */
    private static final int NUMBER_OF_SQS_WRITERS = 100;
    private static final int NUMBER_OF_SQS_REPLACERS = 100;

    private static String dnaAccountsQueueUrl;
    private static String tmpDnaAccountsQueueUrl;
    private static String dnaAccountsQueueName;

    /**
     * After a Stop, the reporter waits this long for the remaining Stops before reporting partial
     * totals.
     */
    private static final int MAX_TIME_TO_WAIT_BEFORE_SEND_REPORT_IN_MIN = 5;

    public static ActorSystem getActorSystem() {
        isInitialized();
        return system;
    }

    public static void initialize(ActorSystem actorSystem,
                                  String accountsQueueName,
                                  String regionName) {
        // Validation runs before the once-only check, so bad arguments throw even after a
        // successful initialization.
        if ((actorSystem == null) || (accountsQueueName == null) || (accountsQueueName.isEmpty())
                || (regionName == null) || (regionName.isEmpty())) {
            throw new ServiceException("Some of the initialized param is null or empty", null);
        }
        // Stored outside the guard, so a later call with another name changes the temp queue
        // prefix but not the queue URL found the first time.
        dnaAccountsQueueName = accountsQueueName;
        if (system == null) {
            logger.info("Sqs : initialize with actor system");
            system = actorSystem;
            /* Credentials are read from a properties file on the classpath. */
            logger.info("Getting Started with Amazon SQS");
            sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
            // Regions.valueOf needs the enum constant name, such as "EU_WEST_1" rather than
            // "eu-west-1". Any other string throws IllegalArgumentException.
            Region region = Region.getRegion(Regions.valueOf(regionName));
            sqs.setRegion(region);

            dnaAccountsQueueUrl = null;
            // A queue url ends with "/" and the queue name, so "old-accounts" does not match
            // "accounts".
            for (String queueUrl : sqs.listQueues().getQueueUrls()) {
                if (queueUrl.endsWith("/" + accountsQueueName)) {
                    dnaAccountsQueueUrl = queueUrl;
                    logger.info("Found dnaAccountQueue with url : " + dnaAccountsQueueUrl);
                    break;
                }
            }
            if (dnaAccountsQueueUrl == null) {
                CreateQueueRequest createQueueRequest = new CreateQueueRequest(accountsQueueName);
                dnaAccountsQueueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
                logger.info("There is no dnaAccountQueue : create new one with url : " + dnaAccountsQueueUrl);
            }

            // Top-level actor under /user with a fixed name; informAboutNewDnaAccountId finds it
            // by that path.
            system.actorOf(PutDnaAccountIntoQueueActor.props(dnaAccountsQueueUrl, sqs).withRouter(new RoundRobinRouter(NUMBER_OF_SQS_WRITERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER.name());
        } else {
            logger.info("Sqs : already initialized");
        }
    }

    public static void initializeWithTempQueue(ActorSystem actorSystem,
                                               String accountsQueueName,
                                               String regionName,
                                               ActorRef dnaAccountReceiver,
                                               ActorRef master) {
        initialize(actorSystem, accountsQueueName, regionName);

        // The UUID suffix gives each call a distinct queue name, such as "accounts-" followed by a
        // random UUID.
        String tmpQueueName = dnaAccountsQueueName + "-" + UUID.randomUUID().toString();
        CreateQueueRequest createQueueRequest = new CreateQueueRequest(tmpQueueName);
        tmpDnaAccountsQueueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
        logger.info("Create tmpDnaAccountsQueue with url : " + tmpDnaAccountsQueueUrl);

        Region.getRegion(Regions.valueOf(regionName));

        // Each direction gets its own ReporterActor so their Start and Stop counts don't mix.
        // Because the router names are fixed, this method can succeed only once per actor system:
        // Akka rejects a second top-level actor with the same name.
        system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.props(dnaAccountsQueueUrl,
                tmpDnaAccountsQueueUrl,
                dnaAccountReceiver,
                system.actorOf(ReporterActor.props(master)),
                sqs).withRouter(new BroadcastRouter(NUMBER_OF_SQS_REPLACERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER.name());

        // Reverse direction with a null receiver, so bodies go back to the main queue without
        // being forwarded.
        system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.props(tmpDnaAccountsQueueUrl,
                dnaAccountsQueueUrl, null, system.actorOf(ReporterActor.props(master)), sqs).withRouter(new BroadcastRouter(NUMBER_OF_SQS_REPLACERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER.name());
    }

    /**
     * Deleting an SQS queue drops any messages still in it, so the temp-to-main run should report
     * its Stop first.
     */
    public static void deleteTempQueue() {
        isInitialized();
        sqs.deleteQueue(new DeleteQueueRequest(tmpDnaAccountsQueueUrl));
    }

    public static void informAboutNewDnaAccountId(String dnaAccountId) {
        isInitialized();
        // actorFor resolves the path to the round-robin router, which hands the id to a single
        // writer.
        system.
                actorFor("/user/" + RouterNames.PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER.name()).tell(dnaAccountId, null);
    }

    public static void fetchAllDnaAccountIdAndSendItTo() {
        isInitialized();
        // The broadcast router delivers this Start to every replacer. The caller gets no reply;
        // completion reaches the master later as a Stop from the reporter.
        system.actorFor("/user/" + RouterNames.REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER.name())
                .tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);
    }

    public static void replaceEverythingFromTempToQueue() {
        isInitialized();
        system.actorFor("/user/" + RouterNames.REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER.name())
                .tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);
    }

    /**
     * Throws ServiceException unless initialize has set both the system and the client.
     */
    private static void isInitialized() {
        if ((system == null) || (sqs == null)) {
            throw new ServiceException("Sqs has not been initialized correctly", null);
        }
    }

    /**
     * Merges the Starts and Stops of many pollers into one Stop for master. It counts Starts, sums
     * the moved messages from Stops, and reports when Stops catch up with Starts or when five
     * minutes pass after a Stop.
     */
    public static class ReporterActor extends BaseActor {
        private ActorRef master;
        /**
         * -1 means no run is in progress. The first Start sets it, and later Starts in the same
         * run leave it alone.
         */
        private long startTime = -1;
        private long startAmount = 0;
        private long endAmount = 0;
        private long amountOfMessages = 0;
        private String lastDescription;

        private static final Logger logger = LoggerFactory.getLogger(ReporterActor.class);

        public ReporterActor(ActorRef master) {
            this.master = master;
        }

        @Override
        public void onReceive(Object o) throws Exception {
            if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Start) {
                if (startTime == -1) {
                    startTime = System.currentTimeMillis();
                }
                startAmount++;
            } else if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Stop) {
                // The timeout is cleared, then re-armed for five minutes on every non-final Stop,
                // so the wait restarts from the latest Stop. Example: with 100 Starts, Stops 1 to
                // 99 each re-arm the wait, and the 100th makes endAmount equal startAmount and
                // triggers the report.
                getContext().setReceiveTimeout(Duration.Undefined());
                endAmount++;
                ReplaceDnaAccountFromQueueToTempQueueActor.Stop stopMessage = (ReplaceDnaAccountFromQueueToTempQueueActor.Stop) o;
                // Only the latest description is kept; Stops from one router all carry the same
                // text.
                lastDescription = stopMessage.getDescription();
                amountOfMessages += stopMessage.getNumberOfMessages();
                if (endAmount == startAmount) {
                    sendReport();
                } else {
                    getContext().setReceiveTimeout(Duration.create(MAX_TIME_TO_WAIT_BEFORE_SEND_REPORT_IN_MIN, TimeUnit.MINUTES));
                }
            } else if (o == ReceiveTimeout.getInstance()) {
                // Reached when five minutes pass after a Stop with no further message, so the
                // report holds partial totals.
                sendReport();
            } else {
                unhandled(o);
            }
        }

        /**
         * Reports what has been collected so far, then resets the counters.
         */
        private void sendReport() {
            // Elapsed time runs from the first Start of the run until now.
            ReplaceDnaAccountFromQueueToTempQueueActor.Stop finalStopMessage =
                    new ReplaceDnaAccountFromQueueToTempQueueActor.Stop(System.currentTimeMillis() - startTime, amountOfMessages, lastDescription);

            // Resetting here lets the next Start begin a new run with fresh counters and a new
            // start time.
            startTime = -1;
            startAmount = 0;
            endAmount = 0;
            amountOfMessages = 0;
            lastDescription = null;

            getContext().setReceiveTimeout(Duration.Undefined());
            master.tell(finalStopMessage, null);
        }

        public static Props props(final ActorRef master) {
            return new Props(new UntypedActorFactory() {
                public Actor create() throws Exception {
                    return new ReporterActor(master);
                }
            });
        }
    }
}
