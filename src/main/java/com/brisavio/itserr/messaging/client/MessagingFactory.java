package com.brisavio.itserr.messaging.client;

import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;
import com.brisavio.itserr.messaging.autoconfigure.MessagingStreamProperties;
import com.brisavio.itserr.messaging.consumer.MessageConsumer;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;
import com.brisavio.itserr.messaging.producer.MessageProducer;

import java.util.List;
import java.util.Map;

/**
 * Factory interface for creating messaging components such as producers and consumers.
 * <p>
 * The MessagingFactory abstracts the creation of producers and consumers,
 * handling the configuration and initialization of these components based on the provided properties.
 */
public interface MessagingFactory {

    /**
     * Creates a message producer for the specified stream.
     *
     * @param messagingStreamProperties the configuration properties for the stream
     * @param failedMessageHandler      the handler for messages that failed to publish
     * @return a configured MessageProducer instance
     */
    MessageProducer createMessageProducer(final MessagingStreamProperties messagingStreamProperties,
                                          final FailedMessageHandler failedMessageHandler);

    /**
     * Creates consumers based on the specified stream properties and handler configurations.
     *
     * @param messagingStreamProperties the configuration properties for the stream
     * @param consumerMessageHandler    a map of handler names to their corresponding message handlers
     * @return a list of configured MessageConsumer instances
     */
    List<MessageConsumer> createConsumers(final MessagingStreamProperties messagingStreamProperties,
                                          final Map<String, ConsumerMessageHandler> consumerMessageHandler);

    /**
     * Closes the messaging factory and releases any resources.
     */
    void close();

}
