package com.brisavio.itserr.messaging.producer;

import java.util.Map;

/**
 * The MessageProducer interface defines the contract for message producers in a messaging system.
 * Classes implementing this interface can publish messages to a messaging system like RabbitMQ.
 */
public interface MessageProducer {

    /**
     * Publishes an event to the messaging system.
     * Implementations must handle conversion of the data into a byte array suitable for transmission.
     *
     * @param requestMap       A map containing the data to be published, with keys representing unique identifiers for
     *                         each message
     * @param eventType        The type of the event (e.g., "user.created")
     * @param source           The source system or component that generated the event
     * @param filterProperties The properties to filter the messages on
     * @param <T>              the type of the data payload to be published
     * @throws Exception If there is an error during publication
     */
    <T> void publishEvent(Map<String, T> requestMap, String eventType, String source,
                          Map<String, String> filterProperties)
            throws Exception;

    /**
     * Closes the producer and releases any resources associated with it.
     * This method should be called when the producer is no longer needed.
     */
    void close();
}
