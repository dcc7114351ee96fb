package com.brisavio.itserr.messaging.consumer;

import com.rabbitmq.stream.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the stream Consumer; close only delegates to it.
 */
@RequiredArgsConstructor
public class RabbitMQMessageConsumer implements MessageConsumer {

    private final Consumer consumer;

    @Override
    public void close() {
        consumer.close();
    }
}
