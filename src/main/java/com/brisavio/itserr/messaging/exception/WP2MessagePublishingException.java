package com.brisavio.itserr.messaging.exception;

/**
 * The WP2MessagePublishingException class extends RuntimeException to provide a custom exception for
 * handling message publishing errors within the application.
 * This exception is thrown when an error occurs during the process of publishing a message.
 */
public class WP2MessagePublishingException extends RuntimeException {

    /**
     * Constructs a new exception with the specified detail message.
     * This constructor sets the message and calls the superclass's constructor with the provided message.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the getMessage() method.
     */
    public WP2MessagePublishingException(String message) {
        // Leaves the cause unset; it can still be attached once afterwards through initCause.
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * This constructor sets the message and cause, and calls the superclass's constructor with the provided
     * message and cause.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the getMessage() method.
     * @param cause   the cause (which is saved for later retrieval by the getCause() method).
     *                (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public WP2MessagePublishingException(String message, Throwable cause) {
        // Keeps the caller's message as given; the cause's own message is reachable only through
        // getCause.
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause.
     * This constructor sets the cause and calls the superclass's constructor with the provided cause.
     *
     * @param cause the cause (which is saved for later retrieval by the getCause() method).
     *              (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public WP2MessagePublishingException(Throwable cause) {
        // Per Throwable, the message becomes the cause's toString, or null when the cause is null.
        super(cause);
    }
}
