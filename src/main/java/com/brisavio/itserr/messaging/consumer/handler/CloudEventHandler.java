package com.brisavio.itserr.messaging.consumer.handler;

import io.cloudevents.CloudEvent;

/**
 * Defines a handler for processing CloudEvents with a specific event type.
 * <p>
 * Implementations are responsible for handling the deserialized event data
 * along with its CloudEvent metadata.
 *
 * @param <T> the type of event data expected by this handler
 */
@FunctionalInterface
public interface CloudEventHandler<T> {

    /**
     * Handles a CloudEvent whose payload has been deserialized to the specified type.
     *
     * @param eventData  the deserialized event payload
     * @param cloudEvent the original CloudEvent containing metadata
     */
    void handleEvent(T eventData, CloudEvent cloudEvent);
}
