/*
 * One application runs against the broker for the whole class. startApplication registers four
 * super streams under client 0, each with a producer, a consumer and a handler bean from
 * TestApplication, then waits for lazy initialization before any test publishes. Each test
 * publishes through ProducerRegistry and then, with timeouts, polls a handler bean's queue or
 * counter, the DLQ stream or the captured output, since consumption is asynchronous. All tests
 * share the context and the one FailedMessages bean, so what one test causes stays visible to the
 * others.
 */
package com.brisavio.itserr.messaging;

import com.brisavio.itserr.messaging.TestApplication.Failing;
import com.brisavio.itserr.messaging.TestApplication.FailedMessages;
import com.brisavio.itserr.messaging.TestApplication.Recording;
import com.brisavio.itserr.messaging.exception.WP2MessagePublishingException;
import com.brisavio.itserr.messaging.producer.MessageProducer;
import com.brisavio.itserr.messaging.producer.ProducerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Publishing and consuming through the auto-configured beans against the broker, with producers
 * and consumers started lazily once the application is ready.
 */
@ExtendWith(OutputCaptureExtension.class)
class MessagingJobsTest {

    private static final String SOURCE = "urn:core-messaging:test";
    /**
     * Created at class load, before the application starts, so that its name can go into the
     * stream 2 properties; Broker.superStream adds a random suffix.
     */
    private static final String DLQ = Broker.superStream("dlq");
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void startApplication() throws InterruptedException {
        // enable-lazy-init=true defers creation of the producers and consumers; awaitInitialized
        // below polls until they exist.
        List<String> properties = new ArrayList<>(List.of("messaging.enabled=true",
                "messaging.clients[0].platform=RABBITMQ", "messaging.clients[0].host=localhost",
                "messaging.clients[0].username=guest", "messaging.clients[0].password=guest",
                "messaging.clients[0].enable-lazy-init=true"));
        // Stream 0 is plain, 1 filters on region, 2 has a DLQ and 3 fails without one. The handler
        // arguments are bean names from TestApplication.
        stream(properties, 0, "orders", "recording");
        // The producer marks messages with the region property, and the consumer accepts only
        // region eu, which the filtered test relies on.
        stream(properties, 1, "filtered", "filtered", "producer.filter-property-key=region",
                "consumer.filter.values=eu", "consumer.filter.property-key=region");
        stream(properties, 2, "failing", "failing", "consumer.dlq.name=" + DLQ);
        // No dlq property is set, so this consumer's final failure is only logged.
        stream(properties, 3, "lost", "failingNoDlq");
        // Broker.run turns each entry into a --name=value argument.
        context = Broker.run(properties.toArray(String[]::new));
        // Publishing before this returns could reach producers that have not been created yet.
        Broker.awaitInitialized(context);
    }

    /** A new super stream with an enabled producer and an enabled consumer that reads from the first offset and tries twice. */
    static void stream(List<String> properties, int index, String producer, String handler, String... more) {
        // For example, index 2 gives messaging.clients[0].streams[2]., so the first entry becomes
        // messaging.clients[0].streams[2].name=failing-<random>.
        String prefix = "messaging.clients[0].streams[" + index + "].";
        // The consumer name is the producer name plus -consumer, e.g. orders-consumer.
        // retry-attempts=2 is what the failing tests count as two handler calls, and the 10 ms
        // backoffs keep the tests short.
        properties.addAll(List.of(prefix + "name=" + Broker.superStream(producer),
                prefix + "producer.enabled=true", prefix + "producer.name=" + producer, prefix + "producer.retry-backoff-ms=10",
                prefix + "consumer.enabled=true", prefix + "consumer.name=" + producer + "-consumer",
                prefix + "consumer.handler-bean-name=" + handler, prefix + "consumer.offset-strategy=FIRST",
                prefix + "consumer.retry-attempts=2", prefix + "consumer.retry-backoff-ms=10"));
        // Extra settings go under the same prefix, after the defaults.
        for (String property : more) {
            properties.add(prefix + property);
        }
    }

    @AfterAll
    static void close() {
        context.close();
    }

    /**
     * Looks up a producer by its producer.name, e.g. orders, not by the stream name, which carries
     * a random suffix.
     */
    private static MessageProducer producer(String name) {
        return context.getBean(ProducerRegistry.class).getMessageProducer(name);
    }

    @Test
    void publishedEventsReachTheHandlerBean() throws Exception {
        // Each map entry becomes one event whose message id is the key, so this publishes order-1
        // and order-2; the null means no application properties.
        producer("orders").publishEvent(Map.of("order-1", Map.of("n", 1), "order-2", Map.of("n", 2)),
                "order.created", SOURCE, null);

        Recording recording = context.getBean("recording", Recording.class);
        // The two data maps are compared as a set, so their arrival order does not matter; a poll
        // that times out returns null, which Set.of rejects with an exception.
        Set<Object> received = Set.of(recording.received.poll(10, TimeUnit.SECONDS),
                recording.received.poll(10, TimeUnit.SECONDS));
        assertEquals(Set.of(Map.of("n", 1), Map.of("n", 2)), received);
    }

    @Test
    void aFilteredConsumerGetsOnlyMatchingEvents() throws Exception {
        // The us event goes first, and the consumer's eu filter must drop it.
        producer("filtered").publishEvent(Map.of("us-1", Map.of("region", "us")), "order.created", SOURCE, Map.of("region", "us"));
        producer("filtered").publishEvent(Map.of("eu-1", Map.of("region", "eu")), "order.created", SOURCE, Map.of("region", "eu"));

        Recording filtered = context.getBean("filtered", Recording.class);
        assertEquals(Map.of("region", "eu"), filtered.received.poll(10, TimeUnit.SECONDS));
        // Anything arriving within 2 s here would be the us event getting past the filter.
        assertNull(filtered.received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void aMessageThatNeverPublishesGoesToTheFailedMessageHandler() {
        // The producer filters on "region", so a message without it fails on every attempt.
        assertThrows(WP2MessagePublishingException.class,
                () -> producer("filtered").publishEvent(Map.of("no-region", Map.of()), "order.created", SOURCE, null));

        // Copying the whole queue checks both that the id arrived and that no other message failed
        // to publish during the class run.
        assertEquals(List.of("no-region"), new ArrayList<>(context.getBean(FailedMessages.class).messageIds));
    }

    @Test
    void aFailingHandlerIsRetriedThenTheBodyGoesToTheDlq() throws Exception {
        producer("failing").publishEvent(Map.of("bad-1", Map.of("name", "doomed")), "order.created", SOURCE, null);

        // Waits up to 10 s for one body on the DLQ super stream.
        String body = Broker.read(DLQ, 1).get(0);
        // The DLQ gets the whole event payload, so only the quoted data value is searched for.
        assertTrue(body.contains("\"doomed\""), body);
        // The 2 matches consumer.retry-attempts=2, and the count is final because the DLQ send
        // comes after the last attempt.
        assertEquals(2, context.getBean("failing", Failing.class).calls.get());
    }

    @Test
    void withoutDlqTheFinalFailureIsLoggedAsLost(CapturedOutput output) throws Exception {
        producer("lost").publishEvent(Map.of("lost-1", Map.of()), "order.created", SOURCE, null);

        Failing failing = context.getBean("failingNoDlq", Failing.class);
        // Polls the captured output for at most 100 × 100 ms = 10 s and stops as soon as the line
        // appears.
        for (int i = 0; i < 100 && !output.getOut().contains("Message will be lost!"); i++) {
            Thread.sleep(100);
        }
        assertTrue(output.getOut().contains("[ID: lost-1]") && output.getOut().contains("Message will be lost!"));
        assertEquals(2, failing.calls.get());
    }
}
