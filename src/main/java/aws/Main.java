package aws;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import dna.BaseActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of the SQS module. Arguments: QUEUE_NAME REGION_NAME [DNA_ACCOUNT_ID ...]. Sends each
 * given id into the queue, fetches every id of the queue into a temp queue, moves them back,
 * deletes the temp queue and ends.
 */
public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * The writers send no acknowledgement, so the fetch waits this long for them.
     */
    private static final int PAUSE_AFTER_SENDING_IN_MILLISEC = 1000;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            logger.error("Usage : QUEUE_NAME REGION_NAME [DNA_ACCOUNT_ID ...]");
            System.exit(1);
        }
        ActorSystem system = ActorSystem.create("backend");
        try {
            ActorRef receiver = system.actorOf(new Props(DnaAccountReceiverActor.class));
            ActorRef master = system.actorOf(new Props(MasterActor.class));
            Sqs.initializeWithTempQueue(system, args[0], args[1], receiver, master);
            for (int i = 2; i < args.length; i++) {
                Sqs.informAboutNewDnaAccountId(args[i]);
            }
            Thread.sleep(PAUSE_AFTER_SENDING_IN_MILLISEC);
            Sqs.fetchAllDnaAccountIdAndSendItTo();
        } catch (Exception e) {
            logger.error("Sqs failed : " + e.getMessage(), e);
            system.shutdown();
            System.exit(1);
        }
        system.awaitTermination();
    }

    /**
     * Logs each DNA account id that the fetch hands on.
     */
    public static class DnaAccountReceiverActor extends BaseActor {
        @Override
        public void onReceive(Object o) throws Exception {
            if (o instanceof String) {
                logger.info("Received dnaAccountId : " + o);
            } else {
                unhandled(o);
            }
        }
    }

    /**
     * Logs each report. The fetch's report starts the move back, whose report deletes the temp
     * queue and shuts the system down.
     */
    public static class MasterActor extends BaseActor {
        private boolean fetched = false;

        @Override
        public void onReceive(Object o) throws Exception {
            if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Stop) {
                logger.info("Report : " + o);
                if (!fetched) {
                    fetched = true;
                    Sqs.replaceEverythingFromTempToQueue();
                } else {
                    try {
                        Sqs.deleteTempQueue();
                    } finally {
                        getContext().system().shutdown();
                    }
                }
            } else {
                unhandled(o);
            }
        }
    }
}
