package com.brisavio.itserr.messaging.producer;

import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;

import java.util.Map;

/**
 * Default {@link FailedMessageHandler}: does nothing with the failed message.
 */
public class NoOpFailedMessageHandler implements FailedMessageHandler {

    /**
     * No reference to the data or properties is kept, so nothing here can republish the message
     * later.
     */
    @Override
    public <T> void handleFailedMessage(String stream, String messageId, T data, String eventType, String source,
                                        Map<String, String> applicationProperties) {
        // Nothing to do: the publisher still gets the WP2MessagePublishingException.
    }
}
