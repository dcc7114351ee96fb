package com.brisavio.itserr.messaging.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * An event's data as carried in a CloudEvent's payload.
 *
 * @param <T> the type of the event's data; {@link UntypedMessagingEventDto} holds it untyped
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class MessagingEventDto<T> {

    /**
     * The event's data.
     */
    private T data;
}
