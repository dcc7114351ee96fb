package com.brisavio.itserr.messaging.utils;

import java.util.concurrent.TimeUnit;

/**
 * A utility class to handle retry logic with exponential backoff for message processing.
 * This class provides methods to determine when a retry should be attempted, calculate the
 * backoff time using exponential backoff, and wait before retrying.
 */
public final class RetryUtil {

    /**
     * Cap for calculateBackoff. With initial 500 ms: 500, 1000, 2000, 4000, 8000, then 10000 from
     * attempt 6 on. The double-to-long cast saturates at Long.MAX_VALUE, so the cap holds for any
     * attempt.
     */
    private static final long MAX_BACKOFF_MS = 10_000L;

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private RetryUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Determines whether a retry attempt should be made based on the current attempt and maximum retry attempts.
     *
     * @param attempt      The current attempt number, starting at 1
     * @param maxRetries   The maximum number of retry attempts allowed
     * @return true if a retry should be attempted; false otherwise
     */
    public static boolean shouldRetry(int attempt, int maxRetries) {
        // maxRetries is the total number of attempts, the first included: 3 allows attempts 1 to
        // 3, and 0 allows none.
        return attempt <= maxRetries;
    }

    /**
     * Calculates the backoff time for the next retry attempt using exponential backoff.
     * The backoff grows exponentially based on the retry count, calculated as:
     * {@code initialBackoffMs * 2^(attempt - 1)}, capped at a maximum value.
     *
     * @param attempt           The current attempt number, starting at 1
     * @param initialBackoffMs  The initial backoff time in milliseconds before the first retry
     * @return The calculated backoff time in milliseconds
     */
    public static long calculateBackoff(int attempt, long initialBackoffMs) {
        // Calculate backoff
        long calculatedDelay = (long) (initialBackoffMs * Math.pow(2, attempt - 1));
        // Cap at maximum
        return Math.min(calculatedDelay, MAX_BACKOFF_MS);
    }

    /**
     * Waits for a specified backoff period before retrying an operation.
     * This method uses the thread's sleep function and handles interruption.
     *
     * @param delayMs The time to wait in milliseconds before attempting the next retry
     */
    public static void waitBeforeRetry(long delayMs) {
        try {
            // A zero or negative delay returns at once.
            TimeUnit.MILLISECONDS.sleep(delayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees it; the wrap is unchecked
            // because this method declares no checked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread interrupted during backoff wait", e);
        }
    }
}
