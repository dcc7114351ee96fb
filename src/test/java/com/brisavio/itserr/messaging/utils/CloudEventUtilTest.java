/*
 * Round-trips an UntypedMessagingEventDto through CloudEventUtil: the payload bytes are read as
 * UTF-8 text and parsed back into a CloudEvent, whose type, source and data must match what went
 * in.
 */
package com.brisavio.itserr.messaging.utils;

import com.brisavio.itserr.messaging.dto.UntypedMessagingEventDto;

import io.cloudevents.CloudEvent;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CloudEventUtilTest {

    @Test
    void aPayloadReadsBackAsUntypedMessagingEventDto() throws Exception {
        // The data holds both a string and an integer, so the equality check covers more than one
        // value type after serialisation.
        UntypedMessagingEventDto dto = UntypedMessagingEventDto.builder().data(Map.of("name", "x", "n", 2)).build();

        CloudEvent event = CloudEventUtil.deserializeCloudEvent(
                new String(CloudEventUtil.createCloudEventPayload(dto, "item.created", "urn:test"), StandardCharsets.UTF_8));

        assertEquals("item.created", event.getType());
        assertEquals(URI.create("urn:test"), event.getSource());
        assertEquals(dto, CloudEventUtil.extractDataWithType(event, UntypedMessagingEventDto.class));
    }
}
