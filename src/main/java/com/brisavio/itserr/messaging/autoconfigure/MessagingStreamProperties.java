/*
 * One named stream of a client; a missing producer or consumer section means nothing is built for
 * that side.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import lombok.Builder;

@Builder
public record MessagingStreamProperties(String name,
                                        MessagingProducerProperties producer,
                                        MessagingConsumerProperties consumer) {
}
