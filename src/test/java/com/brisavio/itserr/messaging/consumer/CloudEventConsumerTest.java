/*
 * Unit tests that need no broker. event builds a real CloudEvent by serializing data with
 * CloudEventUtil and reading the JSON back. handler builds a CloudEventTypeHandler that appends
 * name:n to calls. The tests cover CloudEventConsumer's routing by type, its treatment of events
 * without id or type, and AbstractEventSubscriber with and without a type reference.
 */
package com.brisavio.itserr.messaging.consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisavio.itserr.messaging.consumer.handler.CloudEventTypeHandler;
import com.brisavio.itserr.messaging.exception.WP2MessagingException;
import com.brisavio.itserr.messaging.utils.CloudEventUtil;

import io.cloudevents.CloudEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Routing of events to handlers by type, and the handler bases.
 */
class CloudEventConsumerTest {

    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() { };

    private final List<String> calls = new ArrayList<>();

    private static CloudEvent event(String type, Object data) throws Exception {
        // The round trip gives the event the id, type and data that the serializer fills in.
        return CloudEventUtil.deserializeCloudEvent(new String(CloudEventUtil.createCloudEventPayload(data, type, "urn:test")));
    }

    private CloudEventTypeHandler<Map<String, Object>> handler(String type, String name) {
        return CloudEventTypeHandler.of(type, MAP, (data, event) -> calls.add(name + ":" + data.get("n")));
    }

    @Test
    void theFirstMatchingHandlerWinsAndStarMatchesAnyType() throws Exception {
        // Handlers are tried in the given order. Type a matches first and stops there, and type b
        // falls through to the * handler, giving first:1 then any:2.
        CloudEventConsumer consumer = new CloudEventConsumer(handler("a", "first"), handler("a", "second"), handler("*", "any"));

        consumer.handleMessage(event("a", Map.of("n", 1)));
        consumer.handleMessage(event("b", Map.of("n", 2)));

        assertEquals(List.of("first:1", "any:2"), calls);
    }

    @Test
    void eventsWithoutIdOrTypeAreDroppedAndHandlerFailuresWrapped() throws Exception {
        CloudEventConsumer consumer = new CloudEventConsumer(handler("*", "any"));
        // Unstubbed mock getters return null, so noId has neither id nor type, and noType has only
        // the id.
        CloudEvent noId = mock(CloudEvent.class);
        CloudEvent noType = mock(CloudEvent.class);
        when(noType.getId()).thenReturn("id-1");

        consumer.handleMessage(noId);
        consumer.handleMessage(noType);
        // Both events are dropped without an exception and without calling any handler.
        assertTrue(calls.isEmpty());

        CloudEventConsumer failing = new CloudEventConsumer(CloudEventTypeHandler.of("*", MAP, (data, event) -> {
            throw new IllegalStateException("boom");
        }));
        // The handler's exception comes back as the cause of a WP2MessagingException.
        WP2MessagingException e = assertThrows(WP2MessagingException.class, () -> failing.handleMessage(event("a", Map.of())));
        assertEquals("boom", e.getCause().getMessage());
    }

    @Test
    void anEventSubscriberReadsTheDefaultTypeAndIgnoresEventsWithoutOne() throws Exception {
        // typed gets the map type reference; untyped uses the no-argument constructor.
        AbstractEventSubscriber typed = new AbstractEventSubscriber(MAP) {
            @Override
            protected <V> void handleEvent(V eventData, CloudEvent cloudEvent) {
                calls.add("typed:" + ((Map<?, ?>) eventData).get("n"));
            }
        };
        AbstractEventSubscriber untyped = new AbstractEventSubscriber() {
            @Override
            protected <V> void handleEvent(V eventData, CloudEvent cloudEvent) {
                calls.add("untyped");
            }
        };

        typed.handleMessage(event("a", Map.of("n", 3)));
        untyped.handleMessage(event("a", Map.of("n", 4)));

        // Only typed reached handleEvent, with n=3; untyped, which has no type reference, added
        // nothing for its event.
        assertEquals(List.of("typed:3"), calls);
        // A mock event with every getter null makes typed throw, while CloudEventConsumer drops
        // such events silently.
        assertThrows(WP2MessagingException.class, () -> typed.handleMessage(mock(CloudEvent.class)));
    }
}
