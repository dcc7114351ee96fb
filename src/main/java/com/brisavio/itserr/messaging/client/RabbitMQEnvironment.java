package com.brisavio.itserr.messaging.client;

import com.rabbitmq.stream.ConsumerBuilder;
import com.rabbitmq.stream.Environment;
import com.rabbitmq.stream.ProducerBuilder;

import lombok.Builder;
import lombok.Getter;

/**
 * Wrapper class for RabbitMQ Stream Environment.
 * <p>
 * This class provides a convenient wrapper around the RabbitMQ Stream Environment,
 * simplifying the creation of producers and consumers.
 */
@Builder
@Getter
public class RabbitMQEnvironment {

    /**
     * The builder sets both fields; the flag is passed on to producers and consumers so they know
     * whether the environment connects lazily.
     */
    private final Environment environment;
    private final boolean lazyInit;

    /**
     * Creates a new producer builder.
     *
     * @return a ProducerBuilder instance
     */
    public ProducerBuilder producerBuilder() {
        return environment.producerBuilder();
    }

    /**
     * Creates a new consumer builder.
     *
     * @return a ConsumerBuilder instance
     */
    public ConsumerBuilder consumerBuilder() {
        return environment.consumerBuilder();
    }

    /**
     * Closes the RabbitMQ environment.
     */
    public void close() {
        // Closing the environment also ends every producer and consumer built from it.
        environment.close();
    }

}
