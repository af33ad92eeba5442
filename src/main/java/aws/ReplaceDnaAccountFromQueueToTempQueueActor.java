/*
 * Drains one SQS queue into another in a polling loop that keeps rescheduling itself, can forward
 * each moved body to a receiver actor, and reports start and finish to a master actor. A Start
 * resets the counters, passes the Start on to the master and arms a 10 ms receive timeout. Each
 * Start or ReceiveTimeout then fetches up to ten messages, copies them to the target queue,
 * deletes them from the source and forwards their bodies. After ten empty fetches in a row the
 * actor sends a Stop and turns the timeout off, so it stays idle until the next Start.
 */
package aws;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class ReplaceDnaAccountFromQueueToTempQueueActor extends UntypedActor {

    public static final String ACTOR_NAME = "replace-dnaAccount-from-queue-into-temp-queue-actor";

    /**
     * Akka delivers ReceiveTimeout only after this much inactivity, so each new poll starts about
     * 10 ms after the previous one finished.
     */
    private static final int HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC = 10;

    private final String queueUrl;
    private final String tempQueueUrl;
    private final ActorRef dnaAccountReceiverActor;
    private final ActorRef masterActor;
    /**
     * Counts empty fetches in a row since the last Start or non-empty fetch. It is compared to the
     * limit with equality, so the Stop goes out exactly once, on the tenth.
     */
    private int howManyTimesWeReceiveEmptyMessageList;
    private static final int MAX_NUMBER_OF_EMPTY_MESSAGE_LIST = 10;

    private AmazonSQS sqs;

    /**
     * Both this and numberOfMessages cover only the run since the latest Start.
     */
    private long startTime;
    private long numberOfMessages = 0;

    private static final Logger logger = LoggerFactory.getLogger(ReplaceDnaAccountFromQueueToTempQueueActor.class);

    public ReplaceDnaAccountFromQueueToTempQueueActor(String queueUrl,
                                                      String tempQueueUrl,
                                                      ActorRef currentDnaAccountReceiverActor,
                                                      ActorRef master,
                                                      AmazonSQS sqs) {
        this.queueUrl = queueUrl;
        this.tempQueueUrl = tempQueueUrl;
        this.dnaAccountReceiverActor = currentDnaAccountReceiverActor;
        this.masterActor = master;
        this.sqs = sqs;
    }

    public static Props props(final String urlQueue,
                              final String tempUrlQueue,
                              final ActorRef currentDnaAccountReceiverActor,
                              final ActorRef master,
                              final AmazonSQS squeue) {
        return new Props(new UntypedActorFactory() {
            public Actor create() throws Exception {
                return new ReplaceDnaAccountFromQueueToTempQueueActor(urlQueue, tempUrlQueue, currentDnaAccountReceiverActor, master, squeue);
            }
        });
    }

    public void onReceive(Object o) throws Exception {
        // Start and ReceiveTimeout share the polling step. Only Start resets state and arms the
        // timer, so no ReceiveTimeout can arrive before the first Start.
        if ((o instanceof Start) || (o == ReceiveTimeout.getInstance())) {
            if (o instanceof Start) {
                logger.info("Start replacing accounts from queue to tempQueue");
                howManyTimesWeReceiveEmptyMessageList = 0;
                startTime = System.currentTimeMillis();
                numberOfMessages = 0;
                // Passing the Start itself on lets the master count how many pollers began a run.
                // The sender is null, so no reply is expected.
                masterActor.tell(o, null);
                getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC, TimeUnit.MILLISECONDS));
            } else {
                logger.info("Proceed replacing accounts from queue to tempQueue");
            }

            List<Message> messages = fetchMessagesFromTheQueue(queueUrl);
            if (messages != null && !messages.isEmpty()) {
                howManyTimesWeReceiveEmptyMessageList = 0;
                // Copy comes before delete. If the send throws, the delete never runs and the
                // messages stay in the source queue.
                putMessagesIntoQueue(tempQueueUrl, messages);
                deleteMessagesFromQueue(queueUrl, messages);
                numberOfMessages += messages.size();
                // A null receiver is how the temp-to-main direction is wired, and then bodies are
                // only moved.
                if (dnaAccountReceiverActor != null) {
                    for (Message eachMessage : messages) {
                        dnaAccountReceiverActor.tell(eachMessage.getBody(), null);
                    }
                }
            } else {
                // For example, ten empty polls in a row, each at least 10 ms apart, end the run.
                // One non-empty fetch in between resets the count to zero.
                howManyTimesWeReceiveEmptyMessageList++;
                if (howManyTimesWeReceiveEmptyMessageList == MAX_NUMBER_OF_EMPTY_MESSAGE_LIST) {
                    logger.info("Receive empty list " + MAX_NUMBER_OF_EMPTY_MESSAGE_LIST + " times. Stop job.");
                    if (masterActor != null) {
                        Stop stop = new Stop(System.currentTimeMillis() - startTime, numberOfMessages, "From " + queueUrl + " to " + tempQueueUrl);
                        masterActor.tell(stop, null);
                    }
                    // Undefined turns the receive timeout off, so polling stops until another
                    // Start arrives.
                    getContext().setReceiveTimeout(Duration.Undefined());
                }
            }
        } else {
            unhandled(o);
        }
    }

    /**
     * Asks for at most ten messages, the SQS per-request maximum. The returned list may be empty.
     */
    public List<Message> fetchMessagesFromTheQueue(String queueUrl) {
        logger.info("fetchMessagesFromTheQueue : " + queueUrl);
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl);
        receiveMessageRequest.setMaxNumberOfMessages(10);
        return sqs.receiveMessage(receiveMessageRequest).getMessages();
    }

    /**
     * Deletes by receipt handle in batches of at most ten, the SQS batch limit. For example, 23
     * messages become batches of 10, 10 and 3. The random UUIDs only serve as entry ids that are
     * unique within a batch.
     */
    public void deleteMessagesFromQueue(String queueUrl, List<Message> messages) {
        logger.info("deleteMessagesFromQueue : " + queueUrl);
        List<DeleteMessageBatchRequestEntry> deleteMessageBatchRequestEntries = new ArrayList<DeleteMessageBatchRequestEntry>();
        for (Message eachMessage : messages) {
            DeleteMessageBatchRequestEntry entry = new DeleteMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessage.getReceiptHandle());
            deleteMessageBatchRequestEntries.add(entry);
            if (deleteMessageBatchRequestEntries.size() == 10) {
                DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(queueUrl, deleteMessageBatchRequestEntries);
                sqs.deleteMessageBatch(deleteMessageBatchRequest);
                deleteMessageBatchRequestEntries = new ArrayList<DeleteMessageBatchRequestEntry>();
            }
        }
        // Sends the remainder, which is skipped when the count is a multiple of ten.
        if (!deleteMessageBatchRequestEntries.isEmpty()) {
            DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(queueUrl, deleteMessageBatchRequestEntries);
            sqs.deleteMessageBatch(deleteMessageBatchRequest);
        }
    }

    /**
     * Only the body is copied, so each copy is a new message with its own id. The batching follows
     * the same ten-entry rule as deleteMessagesFromQueue.
     */
    public void putMessagesIntoQueue(String queueUrl, List<Message> messages) {
        logger.info("putMessagesIntoQueue : " + queueUrl);
        List<SendMessageBatchRequestEntry> sendMessageBatchRequestEntries = new ArrayList<SendMessageBatchRequestEntry>();
        for (Message eachMessage : messages) {
            SendMessageBatchRequestEntry entry = new SendMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessage.getBody());
            sendMessageBatchRequestEntries.add(entry);
            if (sendMessageBatchRequestEntries.size() == 10) {
                SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(queueUrl, sendMessageBatchRequestEntries);
                sqs.sendMessageBatch(sendMessageBatchRequest);
                sendMessageBatchRequestEntries = new ArrayList<SendMessageBatchRequestEntry>();
            }
        }
        if (!sendMessageBatchRequestEntries.isEmpty()) {
            SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(queueUrl, sendMessageBatchRequestEntries);
            sqs.sendMessageBatch(sendMessageBatchRequest);
        }
    }

    /**
     * Carries no fields; its type alone starts a run.
     */
    public static class Start {
    }

    /**
     * Holds one run's result: elapsed milliseconds, messages moved, and text naming the source and
     * target queues. ReporterActor also uses it for its summed report.
     */
    public static class Stop {
        private long amountOfTime;
        private long numberOfMessages;
        private String description;

        public Stop(long amountOfTime, long numberOfMessages, String description) {
            this.amountOfTime = amountOfTime;
            this.numberOfMessages = numberOfMessages;
            this.description = description;
        }

        public long getAmountOfTime() {
            return amountOfTime;
        }

        public long getNumberOfMessages() {
            return numberOfMessages;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return "Stop{" +
                    "amountOfTime=" + amountOfTime +
                    ", numberOfMessages=" + numberOfMessages +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

}
