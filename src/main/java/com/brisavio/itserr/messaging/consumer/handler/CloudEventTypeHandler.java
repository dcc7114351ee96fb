package com.brisavio.itserr.messaging.consumer.handler;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.function.Predicate;

import org.springframework.lang.NonNull;

/**
 * Represents a handler mapping for CloudEvents, allowing event routing based on event type.
 * <p>
 * This record associates:
 * <ul>
 *     <li>A predicate to match supported event types</li>
 *     <li>A {@link TypeReference} describing the expected event data type</li>
 *     <li>A {@link CloudEventHandler} responsible for processing matching events</li>
 * </ul>
 * <p>
 * Handlers can be created either as generic handlers matching any event type
 * (using {@link #ANY_EVENT_TYPE}), as handlers for a specific event type, or
 * with a custom predicate.
 *
 * @param supportsEventType predicate used to determine whether this handler supports the event type
 * @param dataType          the data type used to deserialize the event payload
 * @param handler           handler responsible for processing the event
 * @param <T>               the type of event data
 */
public record CloudEventTypeHandler<T>(@NonNull Predicate<String> supportsEventType, @NonNull TypeReference<T> dataType, @NonNull CloudEventHandler<T> handler) {

    /**
     * Wildcard constant indicating that a handler supports all event types.
     */
    public static final String ANY_EVENT_TYPE = "*";

    /**
     * Creates a handler for a specific event type with a defined data type.
     *
     * @param eventType the CloudEvent type to support
     * @param dataType  the expected data type
     * @param handler   the event handler
     */
    public CloudEventTypeHandler(@NonNull String eventType, @NonNull TypeReference<T> dataType, @NonNull CloudEventHandler<T> handler) {
        // "*" is compared with the configured eventType, not the incoming one, so a "*" handler
        // accepts every type. A null eventType never matches. A null incoming type throws unless
        // eventType is "*"; CloudEventConsumer filters blank types first.
        this(type -> ANY_EVENT_TYPE.equals(eventType) || type.equals(eventType),
             dataType, handler);
    }

    /**
     * Creates a handler with a custom predicate for event types.
     *
     * @param supportsEventType predicate determining supported event types
     * @param dataType          the expected data type
     * @param handler           the event handler
     * @return a CloudEventTypeHandler instance
     */
    public static <T> CloudEventTypeHandler<T> of(@NonNull final Predicate<String> supportsEventType, @NonNull TypeReference<T> dataType, @NonNull final CloudEventHandler<T> handler) {
        // Use this overload for matching beyond exact equality, such as prefixes or sets of types.
        return new CloudEventTypeHandler<>(supportsEventType, dataType, handler);
    }

    /**
     * Creates a handler for a specific event type with a defined data type.
     *
     * @param eventType the CloudEvent type to support
     * @param dataType  the expected data type
     * @param handler   the event handler
     * @return a CloudEventTypeHandler instance
     */
    public static <T> CloudEventTypeHandler<T> of(@NonNull final String eventType, @NonNull TypeReference<T> dataType, @NonNull final CloudEventHandler<T> handler) {
        // Matches exactly the given type, or all types when it is ANY_EVENT_TYPE.
        return new CloudEventTypeHandler<>(eventType, dataType, handler);
    }

}
