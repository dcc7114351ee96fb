package com.brisavio.itserr.messaging.producer;

/**
 * Defines the contract for a registry that manages MessageProducer instances.
 * Implementations of this interface should be able to retrieve MessageProducer
 * instances by name and provide functionality to stop all registered producers.
 */
public interface ProducerRegistry {

    /**
     * Retrieves a MessageProducer instance associated with the specified name.
     *
     * @param name The identifier of the MessageProducer to retrieve.
     * @return The MessageProducer instance associated with the given name,
     * or null if no such producer exists.
     */
    MessageProducer getMessageProducer(String name);

    /**
     * Starts all registered MessageProducer instances that are created lazily.
     * This method is called once the application is ready.
     */
    void startAll();

    /**
     * Stops all registered MessageProducer instances.
     * This method should be called when the application is shutting down
     * to ensure all producers are properly closed and resources are released.
     */
    void stopAll();
}
