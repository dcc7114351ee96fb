/*
 * Consumer filter settings, bound from a consumer's filter key.
 */
package com.brisavio.itserr.messaging.autoconfigure;

public record MessagingFilterProperties(
    String values,
    String propertyKey,
    boolean matchUnfiltered
) {
}
