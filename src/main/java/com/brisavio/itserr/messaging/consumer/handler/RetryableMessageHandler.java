package com.brisavio.itserr.messaging.consumer.handler;

import com.brisavio.itserr.messaging.autoconfigure.RetryProperties;
import com.brisavio.itserr.messaging.producer.DlqMessageProducer;
import com.brisavio.itserr.messaging.utils.CloudEventUtil;
import com.brisavio.itserr.messaging.utils.RetryUtil;
import com.rabbitmq.stream.Message;
import com.rabbitmq.stream.MessageHandler;

import io.cloudevents.CloudEvent;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * This implementation handles message processing with retries and backoff.
 *
 * <p>
 * Flow:
 * </p>
 *
 * <ul>
 * <li>Try to process message up to the configured number of retry attempts</li>
 * <li>Each retry waits for a backoff delay first</li>
 * <li>If all attempts fail, send the message to the DLQ if configured,
 * otherwise log it as lost</li>
 * </ul>
 */
@Slf4j
public class RetryableMessageHandler implements MessageHandler {

	private final ConsumerMessageHandler consumerMessageHandler;
	private final RetryProperties retryProperties;
	private final DlqMessageProducer dlqProducer;

	public RetryableMessageHandler(
			ConsumerMessageHandler consumerMessageHandler, RetryProperties retryProperties, DlqMessageProducer dlqProducer) {
		this.consumerMessageHandler = consumerMessageHandler;
		this.retryProperties = retryProperties;
		this.dlqProducer = dlqProducer;
	}

	@Override
	public void handle(Context context, Message message) {
		int attempt = 1;
		boolean success = false;

		// Id and body are read once, so every retry deserializes the same decoded UTF-8 text. A
		// message without properties or without a message id gets an empty id, which the DLQ
		// producer can still set and route by.
		String messageId = message.getProperties() == null ? "" : Objects.toString(message.getProperties().getMessageId(), "");
		String jsonMessage = new String(message.getBodyAsBinary(), StandardCharsets.UTF_8);

		// The loop ends on success, or through the break after the final failure.
		while (RetryUtil.shouldRetry(attempt, retryProperties.retryAttempts()) && !success) {
			try {

				// Backoff applies only before retries, never before the first attempt.
				if (attempt > 1) {
					long delay = RetryUtil.calculateBackoff(attempt, retryProperties.retryBackoffMs());
					log.warn("Retry #{}/{} for message [ID: {}] from stream: {} at offset: {} in {} ms",
							attempt, retryProperties.retryAttempts(),
							messageId, context.stream(), context.offset(), delay);
					RetryUtil.waitBeforeRetry(delay);
				}

				// Deserializing inside the try makes a malformed body count as a failed attempt,
				// so it is retried and then reaches final failure.
				CloudEvent cloudEvent = CloudEventUtil.deserializeCloudEvent(jsonMessage);
				consumerMessageHandler.handleMessage(cloudEvent);
				// The offset is stored only after the handler returns normally. If storeOffset or
				// the log line after it throws, the attempt counts as failed and handleMessage may
				// run again for the same message.
				context.storeOffset();

				log.info("Successfully processed and acknowledged message [ID: {}] [CE.ID: {}] from stream: {} at offset: {}",
						messageId, cloudEvent.getId(), context.stream(), context.offset());

				success = true;

			} catch (Exception e) {
				log.error("Attempt {}/{} failed for message [ID: {}] from stream: {} at offset: {}: {}",
						attempt, retryProperties.retryAttempts(), messageId,
						context.stream(), context.offset(), e.getMessage(), e);

				// With retryAttempts = 3, the failure of attempt 3 goes to final failure. A value
				// of 1 or less sends the first failure there.
				if (attempt < retryProperties.retryAttempts()) {
					attempt++;
				} else {
					// This is the final failure after all retries
					handleFinalFailure(context, messageId, jsonMessage);
					// Attempt is not incremented and success stays false here, so without the
					// break the loop would run again.
					break;
				}
			}
		}
	}

	/**
	 * Handles the final failure after all retry attempts by sending the message to DLQ
	 * if configured, or logging the failure.
	 *
	 * @param context the message handler context
	 * @param messageId the message identifier
	 * @param messageBody the message body as string
	 */
	private void handleFinalFailure(Context context, String messageId, String messageBody) {
		if (dlqProducer != null) {
			log.error("Max retries exhausted. Sending message [ID: {}] from stream: {} at offset: {} to DLQ: {}",
					messageId, context.stream(), context.offset(), dlqProducer.getQueueName());

			dlqProducer.send(messageId, messageBody);
			// The offset is stored once the message is handed to the DLQ producer, so the consumer
			// moves past it.
			context.storeOffset();
		} else {
			// No offset is stored on this path.
			log.error("Max retries exhausted for message [ID: {}] from stream: {} at offset: {} with no DLQ configured. Message will be lost!",
					messageId, context.stream(), context.offset());
		}
	}
}
