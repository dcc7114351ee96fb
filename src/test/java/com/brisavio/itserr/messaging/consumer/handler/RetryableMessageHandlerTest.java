/*
 * Drives RetryableMessageHandler directly with mocks: a consumer handler stubbed to fail a set
 * number of times, a DLQ producer and a stream context. Each test checks how many attempts were
 * made, what reached the DLQ, and whether the offset was stored. These tests expect the offset to
 * be stored once, after success or after a DLQ send, and never when the message is dropped.
 */
package com.brisavio.itserr.messaging.consumer.handler;

import com.brisavio.itserr.messaging.autoconfigure.RetryProperties;
import com.brisavio.itserr.messaging.producer.DlqMessageProducer;
import com.brisavio.itserr.messaging.utils.CloudEventUtil;
import com.rabbitmq.stream.Message;
import com.rabbitmq.stream.MessageHandler.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Attempts, backoff, the DLQ and when the offset is stored.
 */
class RetryableMessageHandlerTest {

    private final ConsumerMessageHandler consumerHandler = mock(ConsumerMessageHandler.class);
    private final DlqMessageProducer dlq = mock(DlqMessageProducer.class);
    private final Context context = mock(Context.class);
    /**
     * Deep stubs let getProperties().getMessageId() be stubbed in one chain without building
     * message properties.
     */
    private final Message message = mock(Message.class, Mockito.RETURNS_DEEP_STUBS);
    private final String body;

    RetryableMessageHandlerTest() throws Exception {
        // A real CloudEvent payload, so the handler can turn it into a CloudEvent; the DLQ must
        // get these same bytes back as a string.
        body = new String(CloudEventUtil.createCloudEventPayload(Map.of("n", 1), "a", "urn:test"), StandardCharsets.UTF_8);
        when(message.getProperties().getMessageId()).thenReturn("m-1");
        when(message.getBodyAsBinary()).thenReturn(body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aRetryThatSucceedsStoresTheOffsetOnce() throws Exception {
        // Fails once and then succeeds, so with three attempts allowed, the second one finishes
        // the message.
        doThrow(new IllegalStateException("first")).doNothing().when(consumerHandler).handleMessage(any());

        // The first RetryProperties argument is the attempt count, as the times(...) checks in
        // these tests show.
        new RetryableMessageHandler(consumerHandler, new RetryProperties(3, 1), dlq).handle(context, message);

        verify(consumerHandler, times(2)).handleMessage(any());
        verify(context, times(1)).storeOffset();
        verify(dlq, never()).send(any(), any());
    }

    @Test
    void afterTheLastAttemptTheBodyGoesToTheDlqAndTheOffsetIsStored() throws Exception {
        doThrow(new IllegalStateException("always")).when(consumerHandler).handleMessage(any());

        new RetryableMessageHandler(consumerHandler, new RetryProperties(3, 1), dlq).handle(context, message);

        verify(consumerHandler, times(3)).handleMessage(any());
        // The DLQ gets the original message id and the unchanged body.
        verify(dlq).send("m-1", body);
        verify(context, times(1)).storeOffset();
    }

    @Test
    void withoutDlqTheMessageIsLostAndNoOffsetIsStored() throws Exception {
        doThrow(new IllegalStateException("always")).when(consumerHandler).handleMessage(any());

        new RetryableMessageHandler(consumerHandler, new RetryProperties(2, 1), null).handle(context, message);

        // With a null DLQ, both attempts run and nothing then stores the offset.
        verify(consumerHandler, times(2)).handleMessage(any());
        verify(context, never()).storeOffset();
    }

    @Test
    void aMessageWithoutPropertiesIsRetriedAndSentToTheDlqWithAnEmptyId() throws Exception {
        // Null properties must not stop the retries; the id passed to the DLQ then becomes "".
        when(message.getProperties()).thenReturn(null);
        doThrow(new IllegalStateException("always")).when(consumerHandler).handleMessage(any());

        new RetryableMessageHandler(consumerHandler, new RetryProperties(2, 1), dlq).handle(context, message);

        verify(consumerHandler, times(2)).handleMessage(any());
        verify(dlq).send("", body);
        verify(context, times(1)).storeOffset();
    }
}
