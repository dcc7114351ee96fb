package com.brisavio.itserr.marketplace.core.common.messaging.producer;

import java.util.Map;

/**
 * Handles a message that could not be published after all retry attempts.
 */
public interface FailedMessageHandler {

    /**
     * Called once for a message whose every publishing attempt failed.
     *
     * @param stream                the stream the message was meant for
     * @param messageId             the message identifier
     * @param data                  the data that was to be published
     * @param eventType             the event type
     * @param source                the event source
     * @param applicationProperties the application properties of the message (may be null)
     * @param <T>                   the type of the data
     */
    <T> void handleFailedMessage(String stream, String messageId, T data, String eventType, String source,
                                 Map<String, String> applicationProperties);
}
