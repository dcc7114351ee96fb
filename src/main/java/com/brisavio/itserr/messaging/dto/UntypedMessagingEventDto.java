package com.brisavio.itserr.messaging.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A concrete implementation of {@link MessagingEventDto} that uses a {@link Map} of String keys
 * and Object values to represent untyped data.
 *
 * <p>This class is used when the type of data in the event is not known at compile time.</p>
 *
 * <p>Annotated with {@code @JsonIgnoreProperties(ignoreUnknown = true)} to ignore unknown JSON properties during deserialization.</p>
 *
 * <p>Annotated with {@code @SuperBuilder} to support Builder pattern.</p>
 *
 * @see MessagingEventDto
 */
@SuperBuilder
@ToString
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UntypedMessagingEventDto extends MessagingEventDto<Map<String, Object>> {
}
