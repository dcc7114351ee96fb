package com.brisavio.itserr.messaging.producer;

/**
 * A producer whose underlying stream producer may be created lazily.
 */
public interface LazyInitMessageProducer {

    /**
     * Creates the underlying producer if it does not exist yet.
     */
    void start();

    /**
     * Closes the producer and releases its resources.
     */
    void close();

    /**
     * Gets the name of the queue (stream) this producer sends to.
     *
     * @return the queue name
     */
    String getQueueName();
}
