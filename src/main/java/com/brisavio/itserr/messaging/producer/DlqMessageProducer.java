package com.brisavio.itserr.messaging.producer;

/**
 * Sends messages that could not be consumed to a dead letter queue.
 */
public interface DlqMessageProducer {

    /**
     * Gets the name of the dead letter queue.
     *
     * @return the queue name
     */
    String getQueueName();

    /**
     * Sends a message to the dead letter queue.
     *
     * @param messageId   the original message ID
     * @param jsonMessage the message body as JSON
     */
    void send(String messageId, String jsonMessage);
}
