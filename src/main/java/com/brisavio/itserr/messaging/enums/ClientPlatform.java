package com.brisavio.itserr.messaging.enums;

/**
 * ClientPlatform is an enumeration that represents the different platforms on which clients can be based.
 * At present, the only supported platform is RabbitMQ.
 */
public enum ClientPlatform {
    /**
     * Represents the RabbitMQ messaging platform.
     */
    RABBITMQ
}
