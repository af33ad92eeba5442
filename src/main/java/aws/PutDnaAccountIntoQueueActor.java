/*
 * Writes each String it receives as one message to a fixed SQS queue. Sqs starts 100 of these
 * behind a round-robin router, all sharing one queue URL and one client, and feeds them through
 * informAboutNewDnaAccountId.
 */
package aws;

import akka.actor.Actor;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PutDnaAccountIntoQueueActor extends UntypedActor {

    public static final String ACTOR_NAME = "put-dnaAccount-into-queue-actor";

    private final String queueUrl;

    private AmazonSQS sqs;

    private static final Logger logger = LoggerFactory.getLogger(PutDnaAccountIntoQueueActor.class);

    public PutDnaAccountIntoQueueActor(String queueUrl, AmazonSQS sqs) {
        this.queueUrl = queueUrl;
        this.sqs = sqs;
    }

    public static Props props(final String urlQueue, final AmazonSQS squeue) {
        return new Props(new UntypedActorFactory() {
            public Actor create() throws Exception {
                return new PutDnaAccountIntoQueueActor(urlQueue, squeue);
            }
        });
    }

    /**
     * The string becomes the message body unchanged. The send is synchronous, so an exception from
     * the client fails this message and passes to the router's supervisor strategy. Any other
     * message type goes to unhandled.
     */
    public void onReceive(Object o) throws Exception {
        if (o instanceof String) {
            String dnaAccountId = (String) o;
            logger.info("Send dnaAccountId into queue : dnaAccountId : " + dnaAccountId);
            SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, dnaAccountId);
            sqs.sendMessage(sendMessageRequest);
        } else {
            unhandled(o);
        }
    }

}
