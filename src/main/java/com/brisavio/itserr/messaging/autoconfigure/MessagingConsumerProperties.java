/*
 * Per-stream consumer settings, with defaults of one concurrent consumer, three retries 1000 ms
 * apart, a NEXT offset strategy and single active consumer on.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import com.brisavio.itserr.messaging.enums.OffsetType;
import com.brisavio.itserr.messaging.enums.TrackingStrategy;

import lombok.Builder;

import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * Consumers are built only when this section exists and enabled is true; enabled and exactOffset
 * have no default and bind to false and 0 when omitted.
 */
@Builder
public record MessagingConsumerProperties(boolean enabled,
                                          String name,
                                          String handlerBeanName,
                                          @DefaultValue("1") int concurrency,
                                          @DefaultValue("3") int retryAttempts,
                                          @DefaultValue("1000") long retryBackoffMs,
                                          @DefaultValue("NEXT") OffsetType offsetStrategy,
                                          long exactOffset,
                                          @DefaultValue("true") boolean singleActiveConsumer,
                                          MessagingFilterProperties filter,
                                          TrackingStrategy trackingStrategy,
                                          MessagingDlqProperties dlq
) {
    
}
