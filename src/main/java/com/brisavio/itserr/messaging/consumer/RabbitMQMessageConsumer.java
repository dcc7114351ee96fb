package com.brisavio.itserr.messaging.consumer;

import com.rabbitmq.stream.Consumer;
import com.rabbitmq.stream.ConsumerBuilder;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds the stream Consumer at once, or on start() when lazy initialization is on; start builds at
 * most once and close only closes what was built.
 */
@Slf4j
public class RabbitMQMessageConsumer implements MessageConsumer {

    private final ConsumerBuilder consumerBuilder;
    private final String stream;
    private Consumer consumer;

    public RabbitMQMessageConsumer(final boolean isLazyInit, final ConsumerBuilder consumerBuilder, final String stream) {
        this.consumerBuilder = consumerBuilder;
        this.stream = stream;
        if (!isLazyInit) {
            start();
        } else {
            log.info("Enabled lazy initialization for consumer - {}", stream);
        }
    }

    @Override
    public synchronized void start() {
        if (consumer == null) {
            consumer = consumerBuilder.build();
            log.info("Started consumer - {}", stream);
        }
    }

    @Override
    public synchronized void close() {
        if (consumer != null) {
            consumer.close();
        }
    }
}
