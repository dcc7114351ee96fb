package com.brisavio.itserr.messaging.client;

/**
 * Interface for handling the startup and shutdown of messaging components.
 * <p>
 * Implementations of this interface manage the lifecycle of messaging producers and consumers,
 * tracking their initialization state and handling shutdown operations.
 */
public interface MessagingStartupShutdownHandler {

    /**
     * Checks if messaging components have been initialized.
     *
     * @return true if initialization is complete, false otherwise
     */
    boolean isInitialized();
}
