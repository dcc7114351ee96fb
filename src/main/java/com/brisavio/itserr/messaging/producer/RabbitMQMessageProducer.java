package com.brisavio.itserr.messaging.producer;

import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;
import com.brisavio.itserr.messaging.autoconfigure.RetryProperties;
import com.brisavio.itserr.messaging.exception.WP2MessagePublishingException;
import com.brisavio.itserr.messaging.utils.CloudEventUtil;
import com.brisavio.itserr.messaging.utils.RetryUtil;
import com.rabbitmq.stream.MessageBuilder;
import com.rabbitmq.stream.ProducerBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

/**
 * RabbitMQ-backed primary message producer implementation.
 *
 * <p>This producer sends CloudEvents to RabbitMQ Streams with configurable retry logic,
 * message confirmation, and application properties for filtering. It extends
 * {@link AbstractRabbitMQMessageProducer} and implements the {@link MessageProducer} interface.</p>
 *
 * <p>This implementation provides:</p>
 * <ul>
 *   <li>Automatic CloudEvent serialization from POJOs</li>
 *   <li>Retry with backoff</li>
 *   <li>Message confirmation with detailed error tracking</li>
 *   <li>Application properties for client-side filtering</li>
 *   <li>Timeout handling for hanging confirmations</li>
 *   <li>Lazy initialization support</li>
 * </ul>
 *
 * @see MessageProducer for the interface contract
 * @see AbstractRabbitMQMessageProducer for shared producer functionality
 */
@Slf4j
public class RabbitMQMessageProducer extends AbstractRabbitMQMessageProducer implements MessageProducer {

    /**
     * Maximum timeout in seconds to wait for message confirmation.
     */
    private static final long MAX_TIMEOUT_S = 10L;

    /**
     * Log message template for retry attempts.
     * Parameters: attemptNumber, maxAttempts, messageId, delayMs
     */
    private static final String RETRY_ATTEMPT_MESSAGE = "Retry #{}/{} for message [ID: {}] in {} ms";

    /**
     * Log message for successful send confirmation.
     * Parameter: messageId
     */
    private static final String EVENT_SENT_SUCCESS_MESSAGE = "CloudEvent successfully sent, [ID: {}]";

    /**
     * Log message for confirmation failure.
     * Parameters: messageId, errorMessage, statusCode
     */
    private static final String EVENT_SEND_FAILURE_MESSAGE =
            "Failed to send CloudEvent, [ID: {}], with message: {}, and code: {}";

    /**
     * Log message for confirmation timeout.
     * Parameters: messageId, attemptNumber, maxAttempts
     */
    private static final String SEND_TIMEOUT_MESSAGE = "Send timeout for message [ID: {}] on attempt {}/{}";

    /**
     * Log message for general attempt failure.
     * Parameters: attemptNumber, maxAttempts, messageId, errorMessage
     */
    private static final String ATTEMPT_FAILED_MESSAGE = "Attempt {}/{} failed for message [ID: {}]: {}";

    /**
     * Log message when all retries are exhausted.
     * Parameter: messageId
     */
    private static final String MAX_RETRIES_EXHAUSTED_MESSAGE = "Max retries exhausted for message [ID: {}]. Message will be lost!";

    /**
     * Error message format for final failure exception.
     * Parameters: messageId, errorMessages map
     */
    private static final String RUNTIME_ERROR_MESSAGE = "Failed to process message [ID: %s] and errorMessages: %s";

    /**
     * Retry configuration properties.
     */
    private final RetryProperties retryProperties;

    /**
     * Gets each message whose retries are exhausted.
     */
    private final FailedMessageHandler failedMessageHandler;

    /**
     * Creates a RabbitMQ message producer.
     *
     * @param isLazyInit      true for lazy initialization, false for eager
     * @param producerBuilder the RabbitMQ stream producer builder
     * @param stream          the name of the target stream
     * @param retryProperties configuration for retry behavior
     * @param failedMessageHandler the handler for messages that failed to publish
     */
    public RabbitMQMessageProducer(final boolean isLazyInit, final ProducerBuilder producerBuilder,
            final String stream, final RetryProperties retryProperties,
            final FailedMessageHandler failedMessageHandler) {
        super(isLazyInit, producerBuilder, stream);
        this.retryProperties = retryProperties;
        this.failedMessageHandler = failedMessageHandler;
    }

    /**
     * Publishes CloudEvents to RabbitMQ Streams with retry logic.
     *
     * <p>This method implements the following flow for each event:</p>
     * <ol>
     *   <li>Wrap entity data in CloudEvent structure</li>
     *   <li>Build RabbitMQ message with application properties</li>
     *   <li>Send with confirmation callback (timeout: {@value MAX_TIMEOUT_S} seconds)</li>
     *   <li>If the message is confirmed, exit retry loop</li>
     *   <li>If not confirmed, timeout or exception, wait with backoff and retry</li>
     *   <li>Continue until success or max retries exhausted</li>
     *   <li>Throw exception if all retries fail (message loss scenario)</li>
     * </ol>
     *
     * <p><strong>Note:</strong> If all retries fail, the method throws an exception. The caller
     * is responsible for handling this scenario (e.g., triggering entity rollback, logging,
     * or DLQ strategy).</p>
     *
     * @param requestMap            map of message ID to entity object
     * @param eventType             event type identifier (used in CloudEvents type field)
     * @param eventSource           source system identifier
     * @param applicationProperties application properties for client-side filtering (may be null)
     * @param <T>                   the entity type being serialized
     * @throws Exception if all retry attempts fail (caller should handle entity rollback)
     */
    @Override
    public <T> void publishEvent(Map<String, T> requestMap, String eventType, String eventSource,
            Map<String, String> applicationProperties) throws Exception {
        // Checked once for the whole map. A close during iteration shows up as per-attempt
        // exceptions instead.
        checkInitialized();
        // For RabbitMQ: messageId is the Map key, message body is Map value
        requestMap.forEach((messageId, entityForCEData) -> {
            // Each map entry gets its own attempt counter and error map, so one entry's failures
            // do not consume another's retries.
            int attempt = 1;
            boolean messageSent = false;
            // Keyed by status code, so repeated failures with the same code keep only the latest
            // message. Timeouts and other exceptions add nothing, so the map can be empty when the
            // exception is thrown. A late negative confirmation writes it from the client thread.
            Map<Short, String> errorMessages = new ConcurrentHashMap<>();
            while (RetryUtil.shouldRetry(attempt, retryProperties.retryAttempts()) && !messageSent) {
                try {
                    if (attempt > 1) {
                        // Waits happen only before attempts 2 and up. With retryAttempts = 3,
                        // there are at most two waits.
                        long delay = RetryUtil.calculateBackoff(attempt, retryProperties.retryBackoffMs());
                        log.warn(RETRY_ATTEMPT_MESSAGE, attempt, retryProperties.retryAttempts(), messageId, delay);
                        RetryUtil.waitBeforeRetry(delay);
                    }

                    // The payload is rebuilt on every attempt rather than reused.
                    byte[] message = CloudEventUtil.createCloudEventPayload(entityForCEData, eventType, eventSource);
                    MessageBuilder messageBuilder = getProducer().messageBuilder()
                            .properties().messageId(messageId).messageBuilder().addData(message);
                    // A null or empty map leaves the message without application properties.
                    if (applicationProperties != null && !applicationProperties.isEmpty()) {
                        applicationProperties.forEach(messageBuilder.applicationProperties()::entry);
                    }
                    // A fresh future per attempt means a late confirmation from a timed-out
                    // attempt completes only its own future and cannot mark a later attempt as
                    // sent.
                    CompletableFuture<Boolean> confirmationFuture = new CompletableFuture<>();
                    getProducer().send(messageBuilder.build(), confirmationStatus -> {
                        if (confirmationStatus.isConfirmed()) {
                            log.info(EVENT_SENT_SUCCESS_MESSAGE, messageId);
                            confirmationFuture.complete(true);
                        } else {
                            log.warn(EVENT_SEND_FAILURE_MESSAGE, messageId, confirmationStatus.getMessage(),
                                    confirmationStatus.getCode());
                            // Record the error before waking up the waiting thread
                            errorMessages.put(confirmationStatus.getCode(),
                                    confirmationStatus.getMessage().toString());

                            confirmationFuture.complete(false);
                        }
                    });
                    // Blocks for at most MAX_TIMEOUT_S seconds. false from a negative confirmation
                    // falls through to the retry logic below.
                    messageSent = confirmationFuture.get(MAX_TIMEOUT_S, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // After a timeout, the earlier send may still be confirmed later, so a retry
                    // can put the same message on the stream twice.
                    log.error(SEND_TIMEOUT_MESSAGE, messageId, attempt, retryProperties.retryAttempts());
                } catch (Exception e) {
                    // An interrupt is kept, so the remaining attempts fail at once and the send ends.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    log.error(ATTEMPT_FAILED_MESSAGE, attempt, retryProperties.retryAttempts(), messageId,
                            e.getMessage());
                }
                // Runs after every failed attempt, whether it failed by negative confirmation,
                // timeout or exception.
                if (!messageSent) {
                    if (attempt < retryProperties.retryAttempts()) {
                        attempt++;
                    } else {
                        log.error(MAX_RETRIES_EXHAUSTED_MESSAGE, messageId);
                        failedMessageHandler.handleFailedMessage(getStream(), messageId, entityForCEData,
                                eventType, eventSource, applicationProperties);
                        // The exception is unchecked, since a lambda passed to Map.forEach cannot
                        // throw a checked one. It stops the iteration: entries already sent stay
                        // sent, and the remaining entries are not attempted.
                        throw new WP2MessagePublishingException(String.format(RUNTIME_ERROR_MESSAGE, messageId, errorMessages));
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * <p>For RabbitMQ, queue names directly map to stream names (1:1 mapping).</p>
     *
     * @return the stream name this producer sends to
     */
    @Override
    public String getQueueName() {
        return getStream();
    }
}
