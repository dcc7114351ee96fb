package com.brisavio.itserr.messaging.enums;

/**
 * Enum TrackingStrategy defining how the stream offset is flushed.
 */
public enum TrackingStrategy {
    /**
     * The Manual flush strategy requires manual stream offset flushing
     * by the developer by calling the stream consumer's store method.
     */
    MANUAL,
    /**
     * The Auto flush strategy automatically flushes the stream offset based on
     * interval configurations.
     */
    AUTO
}
