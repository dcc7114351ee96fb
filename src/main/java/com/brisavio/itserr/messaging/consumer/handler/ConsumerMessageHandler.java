package com.brisavio.itserr.messaging.consumer.handler;

import io.cloudevents.CloudEvent;

/**
 * Defines a handler for processing incoming CloudEvents.
 * <p>
 * Implementations are responsible for handling the logic associated with
 * a received event. Any failure during message processing should result
 * in the appropriate exception being thrown.
 *
 */
public interface ConsumerMessageHandler {
    /**
     * Processes a received {@link CloudEvent}.
     *
     * @param cloudEvent the event to process
     * @throws Exception if processing the event fails
     */
    void handleMessage(CloudEvent cloudEvent) throws Exception;
}
