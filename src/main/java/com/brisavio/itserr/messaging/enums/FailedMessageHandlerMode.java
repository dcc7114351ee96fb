package com.brisavio.itserr.messaging.enums;

/**
 * How messages that failed to publish are handled.
 */
public enum FailedMessageHandlerMode {
    /**
     * Failed messages are not handled further.
     */
    NOOP
}
