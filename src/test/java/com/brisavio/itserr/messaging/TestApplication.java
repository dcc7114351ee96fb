/*
 * Declares the beans that the integration tests name. The consumer properties refer to recording,
 * filtered, failing and failingNoDlq by bean name, and one FailedMessages bean collects the ids of
 * messages that could not be published. Each class keeps what it saw in a concurrent field, which
 * consumer threads write and test threads read.
 */
package com.brisavio.itserr.messaging;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;
import com.brisavio.itserr.messaging.consumer.AbstractSimpleCloudEventConsumer;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;

import io.cloudevents.CloudEvent;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * An application with the library on its classpath and the handler beans that the tests name.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {

    /** Keeps the data of each event it gets. */
    public static class Recording extends AbstractSimpleCloudEventConsumer<Map<String, Object>> {
        /**
         * A blocking queue, so tests can poll it with a timeout while consumer threads add to it.
         */
        public final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();

        public Recording() {
            // The anonymous TypeReference captures Map<String, Object>, the type the base class
            // reads the event data into.
            super(new TypeReference<>() { });
        }

        @Override
        protected void handleEvent(Map<String, Object> eventData, CloudEvent cloudEvent) {
            received.add(eventData);
        }
    }

    /** Fails on every event and counts the calls. */
    public static class Failing implements ConsumerMessageHandler {
        /**
         * Atomic because consumer threads increment it while tests read it.
         */
        public final AtomicInteger calls = new AtomicInteger();

        @Override
        public void handleMessage(CloudEvent cloudEvent) {
            calls.incrementAndGet();
            // Throwing on every call makes the retry handler use all its attempts.
            throw new IllegalStateException("handler fails");
        }
    }

    /** Keeps the ids of the messages that failed to publish. */
    public static class FailedMessages implements FailedMessageHandler {
        public final BlockingQueue<String> messageIds = new LinkedBlockingQueue<>();

        @Override
        public <T> void handleFailedMessage(String stream, String messageId, T data, String eventType, String source,
                                            Map<String, String> applicationProperties) {
            messageIds.add(messageId);
        }
    }

    @Bean
    public Recording recording() {
        return new Recording();
    }

    /**
     * A second instance of the same class keeps filtered events apart from those of recording.
     */
    @Bean
    public Recording filtered() {
        return new Recording();
    }

    @Bean
    public Failing failing() {
        return new Failing();
    }

    /**
     * A separate instance, so the DLQ test and the no-DLQ test each count only their own calls.
     */
    @Bean
    public Failing failingNoDlq() {
        return new Failing();
    }

    @Bean
    public FailedMessages failedMessages() {
        return new FailedMessages();
    }
}
