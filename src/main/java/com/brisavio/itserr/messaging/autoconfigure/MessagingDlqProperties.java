/*
 * Names the dead-letter target of a consumer, bound from its dlq key.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import lombok.Builder;

@Builder
public record MessagingDlqProperties(String name) {
}
