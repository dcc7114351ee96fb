/*
 * Per-stream producer settings; a producer is built only when enabled is true, and it is
 * registered under name. Batch, delay and sub-entry fields bind to 0 when omitted; compression
 * uses the RabbitMQ stream client's Compression enum.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import com.rabbitmq.stream.compression.Compression;

import org.springframework.boot.context.properties.bind.DefaultValue;

public record MessagingProducerProperties(boolean enabled,
                                          String name,
                                          @DefaultValue("3") int retryAttempts,
                                          @DefaultValue("1000") long retryBackoffMs,
                                          String filterPropertyKey,
                                          int batchSize,
                                          long batchPublishingDelay,
                                          int subEntrySize,
                                          Compression compression
) {

}
