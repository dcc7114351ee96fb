package com.brisavio.itserr.messaging.producer;

import com.rabbitmq.stream.ProducerBuilder;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * RabbitMQ-backed Dead Letter Queue (DLQ) message producer implementation.
 *
 * <p>This producer is specifically designed to send failed messages to dedicated DLQ streams.
 * It extends {@link AbstractRabbitMQMessageProducer} and implements both {@link DlqMessageProducer}
 * and {@link LazyInitMessageProducer} interfaces.</p>
 *
 * <p><strong>Key Differences from Primary Producer:</strong></p>
 * <ul>
 *   <li><strong>No CloudEvent Wrapping:</strong> Sends pre-serialized JSON strings directly</li>
 *   <li><strong>No Application Properties:</strong> Minimal message metadata</li>
 *   <li><strong>No Retry Logic:</strong> DLQ should be the last resort</li>
 *   <li><strong>Simpler API:</strong> Just messageId and JSON payload</li>
 * </ul>
 *
 * <p>This producer shares the base producer infrastructure but focuses on the critical
 * task of preserving failed messages for later analysis and reprocessing.</p>
 *
 * @see DlqMessageProducer for the DLQ interface contract
 * @see AbstractRabbitMQMessageProducer for shared producer functionality
 */
@Slf4j
public class RabbitMQDlqMessageProducer extends AbstractRabbitMQMessageProducer implements LazyInitMessageProducer,
        DlqMessageProducer {

    /**
     * Creates a RabbitMQ DLQ message producer.
     *
     * @param isLazyInit      true for lazy initialization, false for eager
     * @param producerBuilder the RabbitMQ stream producer builder
     * @param stream          the name of the DLQ stream
     */
    public RabbitMQDlqMessageProducer(final boolean isLazyInit, final ProducerBuilder producerBuilder,
            final String stream) {
        super(isLazyInit, producerBuilder, stream);
    }

    /**
     * {@inheritDoc}
     *
     * <p>For RabbitMQ, queue names directly map to stream names (1:1 mapping).</p>
     *
     * @return the stream name this DLQ producer sends to
     */
    @Override
    public String getQueueName() {
        return getStream();
    }

    /**
     * Sends a failed message to the DLQ as a pre-serialized JSON string.
     *
     * <p>This method performs the following operations:</p>
     * <ol>
     *   <li>Ensures producer is initialized (lazy init if needed)</li>
     *   <li>Builds RabbitMQ message with just messageId and JSON body</li>
     *   <li>Sends message asynchronously to DLQ stream</li>
     *   <li>Confirms delivery or logs failure (does not throw exceptions)</li>
     * </ol>
     *
     * <p><strong>Important:</strong> This method does NOT send CloudEvents.</p>
     *
     * <p><strong>Error Handling:</strong> This method catches all exceptions and logs them
     * rather than throwing.</p>
     *
     * @param messageId      the original message ID (preserved in DLQ for tracing)
     * @param jsonMessage the message payload as JSON string
     */
    @Override
    public void send(String messageId, String jsonMessage) {
        try {
            // A closed producer throws here, and the catch below only logs it.
            checkInitialized();

            log.info("Sending CloudEvent to DLQ {} with message [ID: {}]",
                    getStream(), messageId);
            // The send is asynchronous. This method returns before the confirmation arrives, and a
            // negative confirmation is only logged, never retried.
            getProducer().send(getProducer().messageBuilder()
                    .properties().messageId(messageId).messageBuilder()
                    .addData(jsonMessage.getBytes(StandardCharsets.UTF_8)).build(), confirmation -> {
                        if (confirmation.isConfirmed()) {
                            log.info("CloudEvent successfully sent to dlq: {} for message [ID: {}]",
                                    getStream(), messageId);
                        } else {
                            log.error("Failed to send CloudEvent  to dlq: {} with status code {} and reason {} for message [ID: {}]",
                                    getStream(), confirmation.getCode(), confirmation.getMessage(), messageId);
                        }
                    });
        } catch (Exception e) {
            // Exceptions are never thrown to the caller. A caller cannot tell a failed DLQ send
            // from a successful one. Only the exception message is logged, without the stack
            // trace.
            log.error("Error while sending CloudEvent to DLQ for message [ID: {}], error:  {} ", messageId,
                    e.getMessage());
        }
    }
}
