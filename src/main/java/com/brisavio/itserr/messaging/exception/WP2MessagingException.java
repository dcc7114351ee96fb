package com.brisavio.itserr.messaging.exception;

/**
 * The WP2MessagingException class extends RuntimeException to provide a custom exception for
 * handling messaging errors within the application.
 * This exception is thrown when an error occurs during the messaging process.
 */
public class WP2MessagingException extends RuntimeException {

    /**
     * Default exception message, formatted for meaningful English sentence output.
     * This message conveys the failure in messaging operations succinctly.
     */
    private static final String EXCEPTION_GENERIC_MESSAGE = "failure during messaging operations";

    /**
     * Constructs a new exception with the specified detail message.
     * This constructor sets the message and calls the superclass's constructor with the provided message.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the getMessage() method.
     */
    public WP2MessagingException(String message) {
        // No cause is attached, so the original stack trace is lost unless initCause is called
        // later; the two-argument form keeps the chain.
        super(message);
    }

    /**
     * Constructs a new exception with the specified cause and a generic message.
     * This constructor sets the cause and calls the superclass's constructor with a generic message and the provided cause.
     *
     * @param cause the cause (which is saved for later retrieval by the getCause() method).
     *              (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public WP2MessagingException(Throwable cause) {
        // Unlike Throwable's cause-only constructor, getMessage here is always the fixed generic
        // text and never the cause's toString, so the cause's detail is reachable only via
        // getCause.
        super(EXCEPTION_GENERIC_MESSAGE, cause);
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
    public WP2MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
