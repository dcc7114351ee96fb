/*
 * Routes each CloudEvent to the first registered handler whose predicate accepts the event type.
 * It then deserializes the payload into that handler's TypeReference via CloudEventUtil and passes
 * the typed data with the original event to the handler. Events with no id, no type or no matching
 * handler are logged and dropped without error. Failures in extraction or handling are rethrown as
 * WP2MessagingException.
 */
package com.brisavio.itserr.messaging.consumer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.brisavio.itserr.messaging.consumer.handler.CloudEventHandler;
import com.brisavio.itserr.messaging.consumer.handler.CloudEventTypeHandler;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;
import com.brisavio.itserr.messaging.exception.WP2MessagingException;
import com.brisavio.itserr.messaging.utils.CloudEventUtil;

import io.cloudevents.CloudEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * A cloud event consumer implementation to deal with event type routing and extraction of the correct
 * data type
 *
 */
@Slf4j
public class CloudEventConsumer implements ConsumerMessageHandler {

    /**
     * Searched in insertion order, so a handler built with "*" ahead of others matches every type
     * and shadows them.
     */
    private final List<CloudEventTypeHandler<?>> eventHandlers;

    public CloudEventConsumer(final CloudEventTypeHandler<?>... handlers) {
        this.eventHandlers = new ArrayList<>();

        // A null varargs array leaves the list empty, so every event is dropped as unmatched.
        if (handlers != null) {
            Stream.of(handlers).forEach(this::addHandler);
        }
    }

    protected <T> void addHandler(final CloudEventTypeHandler<T> handler) {
        this.eventHandlers.add(handler);
    }

    /**
     * Uses the string factory, so "*" accepts all types and any other value needs an exact type
     * match.
     */
    protected <T> void addHandler(final String type, final TypeReference<T> dataType, final CloudEventHandler<T> handler) {
        addHandler(CloudEventTypeHandler.of(type, dataType, handler));
    }

    @Override
    public void handleMessage(final CloudEvent cloudEvent) {
        try {
        final String eventId = cloudEvent.getId();
        if (!StringUtils.hasText(eventId)) {
            log.warn("Received cloudEvent message with no id. Message will be dropped.");
            return;
        }

        final String eventType = cloudEvent.getType();
        if (!StringUtils.hasText(eventType)) {
            log.warn("Received cloudEvent message with no type. Message will be dropped. cloudEventId: {}", eventId);
            return;
        }

        log.info("Received message for ingestion with cloudEventId: {}, cloudEventType: {}", eventId, eventType);

        // Only the first match is used, even when several handlers accept this type.
        final Optional<CloudEventTypeHandler<?>> eventHandlerOpt = eventHandlers.stream()
                .filter(h -> h.supportsEventType().test(eventType))
                .findFirst();

        if (eventHandlerOpt.isEmpty()) {
            log.info("No event handler found for eventType: {}", eventType);
            return;
        }

        final CloudEventTypeHandler<?> eventHandler = eventHandlerOpt.get();
        log.trace("Found event handler: {}", eventHandler);
        handleMessageWithHandler(cloudEvent, eventHandler);
        } catch (Exception e) {
            throw new WP2MessagingException(e);
        }
    }

    /**
     * The generic helper captures the wildcard, so the TypeReference and the handler share one T
     * and the extracted data type-checks against the handler.
     */
    private static <T> void handleMessageWithHandler(final CloudEvent cloudEvent, final CloudEventTypeHandler<T> eventHandler) throws JsonProcessingException {
        final TypeReference<T> dataType = eventHandler.dataType();
        log.trace("Type reference for event type: {}", dataType);

        final T eventData = CloudEventUtil.extractDataWithType(cloudEvent, dataType);
        log.trace("Successfully extracted event data");

        eventHandler.handler().handleEvent(eventData, cloudEvent);
    }
}
