/*
 * Root of the messaging configuration, bound from the messaging prefix. clients may stay null when
 * none are configured, which the autoconfiguration treats as no factories, producers or consumers.
 * The failed-message handler mode defaults to NOOP.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import com.brisavio.itserr.messaging.enums.FailedMessageHandlerMode;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "messaging")
public record MessagingProperties(boolean enabled,
                                  MessagingFailedMessageHandlerProperties failedMessageHandler,
                                  List<MessagingClientProperties> clients) {

    public record MessagingFailedMessageHandlerProperties(@DefaultValue("NOOP") FailedMessageHandlerMode mode) {
    }

}
