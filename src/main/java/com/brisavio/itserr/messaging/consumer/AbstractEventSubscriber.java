package com.brisavio.itserr.messaging.consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;
import com.brisavio.itserr.messaging.exception.WP2MessagingException;
import com.brisavio.itserr.messaging.utils.CloudEventUtil;

import io.cloudevents.CloudEvent;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;

/**
 * Abstract base class for implementing message consumers with optional typed event handling.
 *
 * <p><strong>Mode A (Abstract - No Default Type):</strong><br>
 * Subclasses must override both {@link #handleEvent(Object, CloudEvent)} and
 * {@link #getTypeReference(String)} to provide custom implementations.
 * With the default implementations no type reference is resolved and incoming events are ignored.
 *
 * <p><strong>Mode B (Typed Handler - With Default Type):</strong><br>
 * Subclasses can override {@link #handleEvent(Object, CloudEvent)} to provide
 * type-safe event handling. Event data is deserialized with the default type reference.
 *
 * <p><strong>Example - Mode B (With Default Type):</strong>
 * <pre>{@code
 * public class OrderEventSubscriber extends AbstractEventSubscriber {
 *
 *     public OrderEventSubscriber() {
 *         super(new TypeReference<OrderData>() {});
 *     }
 *
 *     @Override
 *     public <V> void handleEvent(V eventData, CloudEvent cloudEvent) {
 *         OrderData order = (OrderData) eventData;
 *         // Process order with full type safety
 *     }
 * }
 * }</pre>
 *
 * <p><strong>Example - Mode A (Abstract, No Default Type):</strong>
 * <pre>{@code
 * public class GenericEventSubscriber extends AbstractEventSubscriber {
 *
 *     @Override
 *     public <V> void handleEvent(V eventData, CloudEvent cloudEvent) {
 *         // Generic event handling
 *     }
 *
 *     @Override
 *     public <V> TypeReference<V> getTypeReference(String cloudEventType) {
 *         // Custom type resolution logic if needed
 *     }
 * }
 * }</pre>
 *
 * @see ConsumerMessageHandler
 */
@Slf4j
public abstract class AbstractEventSubscriber implements ConsumerMessageHandler {

    /**
     * Null means there is no default type, so getTypeReference returns null and handleMessage
     * skips every event unless a subclass overrides getTypeReference.
     */
    private final TypeReference<?> defaultTypeReference;

    /**
     * Creates a "typed handler" consumer with a default type reference.
     * Event data will be deserialized using this type.
     *
     * @param typeReference Type reference used to deserialize the event data. Must not be null.
     */
    protected AbstractEventSubscriber(@NonNull TypeReference<?> typeReference) {
        // Rejecting null here keeps the typed mode distinct from the no-argument constructor,
        // which is the only way to get a null default.
        Objects.requireNonNull(typeReference, "typeReference cannot be null");
        this.defaultTypeReference = typeReference;
    }

    /**
     * Creates an "abstract" consumer without a default type reference.
     * Incoming events are ignored unless the subclass overrides
     * {@link #getTypeReference(String)} and {@link #handleEvent(Object, CloudEvent)}.
     */
    protected AbstractEventSubscriber() {
        this.defaultTypeReference = null;
    }

    /**
     * Returns the type reference for the given CloudEvent type.
     *
     * <p>Default implementation returns the type reference passed in the constructor.
     * Override this method in subclasses to provide custom type resolution logic.
     *
     * @param cloudEventType The CloudEvent type attribute
     * @param <V> The type of the event data
     * @return Type reference to use for deserializing the event data
     */
    @SuppressWarnings("unchecked")
    protected <V> TypeReference<V> getTypeReference(@NonNull String cloudEventType) {
        // Every event type gets the same default type; the cloudEventType argument is not
        // consulted here.
        if (defaultTypeReference != null) {
            return (TypeReference<V>) defaultTypeReference;
        }
        return null;
    }

   /**
     * Handles the given typed event data.
     *
     * <p>Default implementation does nothing. Override this method in subclasses to provide
     * custom event handling logic.
     *
     * @param eventData The deserialized event data
     * @param cloudEvent The original CloudEvent containing metadata
     * @param <V> The type of the event data
     */
    protected <V> void handleEvent(V eventData, @NonNull CloudEvent cloudEvent) {
        // Default no-op implementation - subclasses should override
    }

    /**
     * Handles incoming CloudEvent messages by extracting the typed data and delegating
     * to the appropriate event handler.
     *
     * @param cloudEvent The CloudEvent to process
     * @throws WP2MessagingException if message handling fails
     */
    @Override
    public void handleMessage(CloudEvent cloudEvent) {
        try {
            // A blank id is turned into an exception, which the catch below wraps, so the message
            // counts as failed. CloudEventConsumer instead logs it and returns.
            if (!StringUtils.hasText(cloudEvent.getId())) {
                throw new IllegalArgumentException("cloudEvent Id can not be null");
            }
            log.info("Received message for ingestion with cloudEventId: {}", cloudEvent.getId());

            TypeReference<?> typeReference = getTypeReference(cloudEvent.getType());
            // A null type reference means the event is logged as received but handleEvent is never
            // called, and the method returns normally.
            if (typeReference != null) {
                // Deserialization errors land in the catch below as well, so a payload that does
                // not fit the type fails the message.
                Object eventData = CloudEventUtil.extractDataWithType(cloudEvent, typeReference);
                handleEvent(eventData, cloudEvent);
            }

        }catch (Exception e) {
            // Every failure, including the id check and extraction, is rethrown as
            // WP2MessagingException so a caller such as RetryableMessageHandler sees it and
            // retries.
            log.error("handleMessage error: {}", e.getMessage(), e);
            throw new WP2MessagingException(e);
        }
    }
}
