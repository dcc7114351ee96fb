package com.brisavio.itserr.messaging.consumer;

import org.springframework.lang.NonNull;

/**
 * Defines a registry for managing {@link MessageConsumer} instances.
 * <p>
 * Implementations provide mechanisms to register consumers and gracefully
 * shut them down when the application lifecycle ends.
 *
 */
public interface ConsumerRegistry {

    /**
     * Registers a message consumer with the registry.
     *
     * @param messageConsumer the consumer to be registered (must not be null)
     */
    void register(@NonNull MessageConsumer messageConsumer);

    /**
     * Starts all registered message consumers.
     * <p>
     * This method is called once the application is ready.
     */
    void startAll();

    /**
     * Stops all registered message consumers and releases associated resources.
     * <p>
     * This method is typically called during application shutdown.
     */
    void stopAll();
}
