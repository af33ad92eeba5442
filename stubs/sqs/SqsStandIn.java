package sqs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Amazon SQS, which can't be reached here. An in-memory queue service on
 * https://localhost:9443 (the endpoint that stubs/com/amazonaws/partitions/override/endpoints.json
 * gives the SDK for us-east-1) speaking SQS's JSON protocol, for the actions that aws.Sqs and its
 * actors call. Signatures are not checked. A received message stays hidden for 30 seconds, as
 * with SQS's default visibility timeout.
 */
public class SqsStandIn {

    public static final int PORT = 9443;

    private static final long VISIBILITY_TIMEOUT_IN_MILLISEC = 30000;
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(SqsStandIn.class);

    /**
     * Messages of each queue by queue url, in the order the queues were created.
     */
    private final Map<String, List<StoredMessage>> queues = new LinkedHashMap<String, List<StoredMessage>>();

    public static HttpsServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(SqsStandIn.class.getResourceAsStream("/localhost.p12"), KEY_STORE_PASSWORD);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", new SqsStandIn()::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        logger.info("SQS stand-in listens on https://localhost:" + PORT);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        int status = 200;
        Object answer;
        try {
            synchronized (queues) {
                answer = answer(target.substring(target.indexOf('.') + 1), request);
            }
        } catch (SqsError e) {
            status = 400;
            answer = Map.of("__type", "com.amazonaws.sqs#" + e.type, "message", e.getMessage());
        }
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String action, JsonNode request) {
        switch (action) {
            case "ListQueues":
                // Ignores QueueNamePrefix and lists every queue at once in creation order, whereas
                // SQS filters by the prefix and gives no fixed order.
                return Map.of("QueueUrls", new ArrayList<String>(queues.keySet()));
            case "CreateQueue":
                String queueName = request.get("QueueName").asText();
                if (!queueName.matches("[A-Za-z0-9_-]{1,80}")) {
                    throw new SqsError("InvalidParameterValue", "Can only include alphanumeric characters, hyphens, or underscores. 1 to 80 in length");
                }
                String queueUrl = "https://localhost:" + PORT + "/000000000000/" + queueName;
                // Ignores the queue attributes, while SQS fails with QueueAlreadyExists when an
                // existing name is created with different attributes.
                queues.putIfAbsent(queueUrl, new ArrayList<StoredMessage>());
                return Map.of("QueueUrl", queueUrl);
            case "DeleteQueue":
                queue(request);
                // The queue goes at once; SQS may take up to 60 seconds to delete one.
                queues.remove(request.get("QueueUrl").asText());
                return Map.of();
            case "SendMessage":
                return send(queue(request), request.get("MessageBody").asText());
            case "SendMessageBatch":
                List<StoredMessage> target = queue(request);
                List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
                for (JsonNode entry : request.get("Entries")) {
                    Map<String, String> result = send(target, entry.get("MessageBody").asText());
                    result.put("Id", entry.get("Id").asText());
                    sent.add(result);
                }
                return Map.of("Successful", sent, "Failed", List.of());
            case "ReceiveMessage":
                // Any MaxNumberOfMessages is taken, and WaitTimeSeconds and VisibilityTimeout are
                // ignored. SQS allows at most 10, and its short poll may return fewer messages
                // than are visible, whereas this stub returns every visible message in order.
                return Map.of("Messages", receive(queue(request), request.path("MaxNumberOfMessages").asInt(1)));
            case "DeleteMessageBatch":
                List<StoredMessage> source = queue(request);
                List<Map<String, String>> deleted = new ArrayList<Map<String, String>>();
                for (JsonNode entry : request.get("Entries")) {
                    String receiptHandle = entry.get("ReceiptHandle").asText();
                    // Every entry is reported as deleted even when no message has that handle,
                    // unlike SQS, which lists such entries as failed. This stub also has no limit
                    // of 10 entries per batch.
                    source.removeIf(message -> receiptHandle.equals(message.receiptHandle));
                    deleted.add(Map.of("Id", entry.get("Id").asText()));
                }
                return Map.of("Successful", deleted, "Failed", List.of());
            default:
                throw new SqsError("InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private List<StoredMessage> queue(JsonNode request) {
        List<StoredMessage> queue = queues.get(request.path("QueueUrl").asText());
        if (queue == null) {
            throw new SqsError("QueueDoesNotExist", "The specified queue does not exist.");
        }
        return queue;
    }

    private static Map<String, String> send(List<StoredMessage> queue, String body) {
        StoredMessage message = new StoredMessage(body);
        queue.add(message);
        Map<String, String> result = new HashMap<String, String>();
        result.put("MessageId", message.messageId);
        result.put("MD5OfMessageBody", md5(body));
        return result;
    }

    private static List<Map<String, String>> receive(List<StoredMessage> queue, int maxNumberOfMessages) {
        long now = System.currentTimeMillis();
        List<Map<String, String>> received = new ArrayList<Map<String, String>>();
        for (StoredMessage message : queue) {
            if (received.size() == maxNumberOfMessages) {
                break;
            }
            if (message.visibleAt <= now) {
                message.visibleAt = now + VISIBILITY_TIMEOUT_IN_MILLISEC;
                message.receiptHandle = UUID.randomUUID().toString();
                received.add(Map.of("MessageId", message.messageId, "ReceiptHandle", message.receiptHandle,
                        "MD5OfBody", md5(message.body), "Body", message.body));
            }
        }
        return received;
    }

    private static String md5(String body) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class StoredMessage {
        private final String messageId = UUID.randomUUID().toString();
        private final String body;
        private String receiptHandle;
        private long visibleAt;

        StoredMessage(String body) {
            this.body = body;
        }
    }

    private static class SqsError extends RuntimeException {
        private final String type;

        SqsError(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
