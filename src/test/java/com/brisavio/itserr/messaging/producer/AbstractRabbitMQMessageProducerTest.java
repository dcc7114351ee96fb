/*
 * Checks, with a mocked stream ProducerBuilder and Producer, how RabbitMQMessageProducer manages
 * its underlying producer. A lazy instance whose first build fails must try again on the next
 * start and then keep the producer it built. A closed instance must neither build again nor
 * publish.
 */
package com.brisavio.itserr.messaging.producer;

import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;
import com.brisavio.itserr.messaging.autoconfigure.RetryProperties;
import com.brisavio.itserr.messaging.exception.WP2MessagingException;
import com.rabbitmq.stream.Producer;
import com.rabbitmq.stream.ProducerBuilder;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Lazy and eager building, and use after close.
 */
class AbstractRabbitMQMessageProducerTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets fresh
     * mocks and its stubbing and call counts do not carry over.
     */
    private final ProducerBuilder builder = mock(ProducerBuilder.class);
    private final Producer producer = mock(Producer.class);

    private RabbitMQMessageProducer messageProducer(boolean lazy) {
        return new RabbitMQMessageProducer(lazy, builder, "s", new RetryProperties(1, 1), mock(FailedMessageHandler.class));
    }

    @Test
    void aLazyProducerWhoseBuildFailedIsBuiltOnTheNextStart() {
        // The first build throws and the second returns the mock. An expected count of two
        // therefore means the third start reused the producer it already built.
        when(builder.build()).thenThrow(new IllegalStateException("broker down")).thenReturn(producer);
        RabbitMQMessageProducer messageProducer = messageProducer(true);

        assertThrows(IllegalStateException.class, messageProducer::start);
        messageProducer.start();
        messageProducer.start();

        verify(builder, times(2)).build();
    }

    @Test
    void aClosedProducerIsNotRebuiltAndRefusesToPublish() {
        when(builder.build()).thenReturn(producer);
        RabbitMQMessageProducer messageProducer = messageProducer(false);

        // Closing twice must close the underlying producer only once, and start after close must
        // not build again. The single expected build is the one made for this eager instance.
        messageProducer.close();
        messageProducer.close();
        messageProducer.start();

        verify(producer, times(1)).close();
        verify(builder, times(1)).build();
        WP2MessagingException e = assertThrows(WP2MessagingException.class,
                () -> messageProducer.publishEvent(Map.of("m", "d"), "a", "urn:test", null));
        assertEquals("Producer is already closed", e.getMessage());
    }
}
