/*
 * Pairs a retry count with a backoff in milliseconds.
 */
package com.brisavio.itserr.messaging.autoconfigure;

public record RetryProperties(int retryAttempts, long retryBackoffMs) {
}
