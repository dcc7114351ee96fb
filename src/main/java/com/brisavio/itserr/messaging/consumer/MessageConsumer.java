package com.brisavio.itserr.messaging.consumer;

/**
 * Represents a generic message consumer in the messaging framework.
 * <p>
 * Consumers registered within the application can be closed through {@link #close()}.
 *
 */
public interface MessageConsumer {

    /**
     * Called from DefaultConsumerRegistry.stopAll, possibly at the same time as other consumers'
     * close calls.
     */
    void close();
}
