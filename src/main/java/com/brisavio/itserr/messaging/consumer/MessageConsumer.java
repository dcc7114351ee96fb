package com.brisavio.itserr.messaging.consumer;

/**
 * Represents a generic message consumer in the messaging framework.
 * <p>
 * Consumers registered within the application are started through {@link #start()} and closed
 * through {@link #close()}.
 *
 */
public interface MessageConsumer {

    /**
     * Starts consuming; called from DefaultConsumerRegistry.startAll once the application is ready.
     */
    void start();

    /**
     * Called from DefaultConsumerRegistry.stopAll, possibly at the same time as other consumers'
     * close calls.
     */
    void close();
}
