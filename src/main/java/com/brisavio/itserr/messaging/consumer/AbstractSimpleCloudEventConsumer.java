package com.brisavio.itserr.messaging.consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisavio.itserr.messaging.consumer.handler.CloudEventTypeHandler;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;

import io.cloudevents.CloudEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

/**
 * Abstract base class for simple cloud event consumers.
 * <p>
 * Provides a simplified abstraction for consuming {@link io.cloudevents.CloudEvent} messages
 * by delegating message handling to an internal {@code CloudEventConsumer} and requiring
 * implementations to define how events are handled.
 *
 * @param <T> the type of data contained in the cloud event
 */
@Slf4j
public abstract class AbstractSimpleCloudEventConsumer<T> implements ConsumerMessageHandler {

    private final CloudEventConsumer delegate;


    /**
     * Constructs an AbstractSimpleCloudEventConsumer.
     *
     * @param typeReference the type reference for deserializing cloud event data
     */
    protected AbstractSimpleCloudEventConsumer(final TypeReference<T> typeReference) {
        // The "*" type makes this single handler match every event type, so each event with an id
        // and a type reaches handleEvent deserialized as T.
        this.delegate = new CloudEventConsumer(
                CloudEventTypeHandler.of("*", typeReference, this::handleEvent)
        );
    }

    /**
     * Delegates message handling to the internal {@link CloudEventConsumer}.
     *
     * @param cloudEvent the received cloud event
     * @throws Exception if message handling fails
     */
    @Override
    public void handleMessage(CloudEvent cloudEvent) throws Exception {
        // Events with a blank id or type are dropped by the delegate without reaching handleEvent,
        // and without throwing.
        delegate.handleMessage(cloudEvent);
    }

    /**
     * Handles the received event data.
     *
     * @param eventData  the typed cloud event data
     * @param cloudEvent the original cloud event
     */
    protected abstract void handleEvent(T eventData, @NonNull final CloudEvent cloudEvent);
}
