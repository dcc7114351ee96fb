package com.brisavio.itserr.messaging.enums;

/**
 * Enum representing the different types of offset strategies that can be used when consuming messages
 * from a stream-based messaging system like RabbitMQ streams.
 * <p>
 * Each offset type represents a different starting point or position in the stream from which
 * a consumer can begin reading messages.
 * </p>
 */
public enum OffsetType {
    /**
     * Represents the position at the earliest available message in the stream.
     * Useful when re-processing all messages from the beginning of the stream.
     */
    FIRST,

    /**
     * Represents the position at the most recent message in the stream.
     * Useful when you only want to process new messages added after this point.
     */
    LAST,

    /**
     * Represents the position at the next message after the last consumed message.
     */
    NEXT,

    /**
     * Use a specific numeric offset to determine where to start consuming messages in the stream.
     * Useful when you want to process messages starting at a precise, known position.
     */
    OFFSET
}
