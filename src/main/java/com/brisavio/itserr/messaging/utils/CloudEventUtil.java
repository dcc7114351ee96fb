package com.brisavio.itserr.messaging.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.cloudevents.core.data.BytesCloudEventData;
import io.cloudevents.jackson.JsonCloudEventData;
import io.cloudevents.jackson.JsonFormat;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for creating and handling CloudEvents.
 * Provides methods for constructing CloudEvent messages and serializing data payloads.
 *
 */
@Slf4j
public final class CloudEventUtil {

    /**
     * One shared mapper, also handed out through a static getter, so changing its settings changes
     * every payload built and read here. Dates are written as ISO-8601 text rather than numbers
     * and keep their own offset when read back; beans without properties serialize as {} and
     * unknown JSON properties are ignored instead of failing.
     */
    @Getter
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(JsonFormat.getCloudEventJacksonModule())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private CloudEventUtil() {
        // Throws so that even a reflective call cannot create an instance.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Creates a CloudEvent payload from the provided data object.
     * Wraps the data in a standard CloudEvent format with appropriate metadata.
     *
     * @param data      The data object to be included as the event payload
     * @param eventType The type of the event (e.g., "user.created")
     * @param source    The source system or component that generated the event
     * @return The serialized CloudEvent as a byte array
     * @throws JsonProcessingException If there is an error during serialization
     */
    public static <T> byte[] createCloudEventPayload(T data, String eventType, String source)
            throws JsonProcessingException {

        // Serialize the data to JSON
        String jsonData = objectMapper.writeValueAsString(data);
        // Trace only, since it prints the whole payload. In the builder below, source must parse
        // as a URI: URI.create throws IllegalArgumentException otherwise, which is not a
        // JsonProcessingException.
        log.trace("Created CloudEvent payload: {}", jsonData); // This logs the actual serialized data

        // Create the CloudEvent
        CloudEvent event = CloudEventBuilder.v1()
                .withId(UUID.randomUUID().toString())
                .withSource(URI.create(source))
                .withType(eventType)
                .withTime(OffsetDateTime.now())
                .withDataContentType("application/json")
                .withData(BytesCloudEventData.wrap(jsonData.getBytes(StandardCharsets.UTF_8)))
                .build();

        // Serialize the CloudEvent
        return objectMapper.writeValueAsBytes(event);
    }

    /**
     * Deserializes a JSON string into a CloudEvent object.
     *
     * @param jsonMessage The JSON string containing the serialized CloudEvent
     * @return The deserialized CloudEvent object
     * @throws JsonProcessingException If there is an error during deserialization
     */
    public static CloudEvent deserializeCloudEvent(String jsonMessage) throws JsonProcessingException {
        return objectMapper.readValue(jsonMessage, CloudEvent.class);
    }

    /**
     * Extracts the data payload from a CloudEvent and converts it to a generic Object.
     * Returns null if the CloudEvent has no data payload.
     *
     * @param event The CloudEvent to extract data from
     * @return The extracted data as an Object, or null if no data is present
     * @throws JsonProcessingException If there is an error during deserialization
     */
    public static Object extractData(CloudEvent event) throws JsonProcessingException {
        if (event.getData() != null) {
            // Only JsonCloudEventData is accepted; any other data type throws ClassCastException,
            // not JsonProcessingException.
            JsonCloudEventData jsonData = (JsonCloudEventData) event.getData();
            // With Object.class, JSON objects come back as LinkedHashMap, arrays as ArrayList and
            // scalars as String, Number or Boolean.
            return objectMapper.readValue(jsonData.getNode().toString(), Object.class);
        }
        // A JSON null payload also yields null, so callers cannot tell it from absent data.
        return null;
    }

    /**
     * Extracts the data payload from a CloudEvent and converts it to a specific type.
     * Returns null if the CloudEvent has no data payload.
     *
     * @param event     The CloudEvent to extract data from
     * @param dataClass The class to which the data should be converted
     * @return The extracted data as an instance of the specified class, or null if no data is present
     * @throws JsonProcessingException If there is an error during deserialization
     */
    public static <T> T extractDataWithType(CloudEvent event, Class<T> dataClass) throws JsonProcessingException {
        if (event.getData() != null) {
            JsonCloudEventData jsonData = (JsonCloudEventData) event.getData();
            return objectMapper.readValue(jsonData.getNode().toString(), dataClass);
        }
        return null;
    }

    /**
     * Extracts the data payload from a CloudEvent and converts it to a specific generic type.
     * Uses TypeReference to properly handle generic types during deserialization.
     * Returns null if the CloudEvent has no data payload.
     *
     * @param event         The CloudEvent to extract data from
     * @param typeReference TypeReference describing the type to which the data should be converted
     * @return The extracted data as an instance of the specified type, or null if no data is present
     * @throws JsonProcessingException If there is an error during deserialization
     */
    public static <T> T extractDataWithType(CloudEvent event, TypeReference<T> typeReference) throws JsonProcessingException {
        if (event.getData() != null) {
            JsonCloudEventData jsonData = (JsonCloudEventData) event.getData();
            // The TypeReference keeps generic arguments, so List<Foo> yields Foo elements instead
            // of LinkedHashMap ones.
            return objectMapper.readValue(jsonData.getNode().toString(), typeReference);
        }
        return null;
    }
}
