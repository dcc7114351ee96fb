package com.brisavio.itserr.messaging.security;

import com.rabbitmq.client.impl.OAuth2ClientCredentialsGrantCredentialsProvider;
import com.rabbitmq.stream.sasl.UsernamePasswordCredentialsProvider;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Custom OAuth2 ClientCredentialsProvider with automatic token refresh logic.
 * <p>
 * This provider extends {@link OAuth2ClientCredentialsGrantCredentialsProvider}
 * and implements
 * automatic token refresh using a scheduled executor.
 * </p>
 */
@Slf4j
public class OAuth2ClientCredentialsProvider extends OAuth2ClientCredentialsGrantCredentialsProvider
        implements UsernamePasswordCredentialsProvider {

    /**
     * Margin before expiry inside which the token counts as about to expire; a zero margin means
     * it is refreshed only once already expired.
     */
    private final Duration refreshDelay;
    /**
     * Converted with toSeconds, so any sub-second part is dropped; a period under one second
     * becomes zero, and scheduleAtFixedRate rejects a zero period with IllegalArgumentException.
     */
    private final Duration refreshPeriod;

    /**
     * Constructs a new OAuth2ClientCredentialsProvider.
     *
     * @param tokenEndpointUri  The URI of the OAuth2 token endpoint
     * @param clientId         The OAuth2 client ID
     * @param clientSecret     The OAuth2 client secret
     * @param grantType        The OAuth2 grant type (e.g., "client_credentials")
     * @param parameters       Additional parameters for the token request
     * @param refreshDelay     The time before token expiration to attempt refresh
     * @param refreshPeriod    The period between token refresh checks
     * @param scheduledExecutor The executor for scheduling token refresh tasks
     */
    @SuppressWarnings("java:S107")
    public OAuth2ClientCredentialsProvider(
            String tokenEndpointUri,
            String clientId,
            String clientSecret,
            String grantType,
            Map<String, String> parameters,
            Duration refreshDelay,
            Duration refreshPeriod,
            ScheduledExecutorService scheduledExecutor) {
        super(tokenEndpointUri, clientId, clientSecret, grantType, parameters);
        this.refreshDelay = refreshDelay;
        this.refreshPeriod = refreshPeriod;

        // Runs last, once both durations are set, because the scheduled task reads them and this
        // constructor may throw if the period is too short.
        registerTokenRefreshScheduler(scheduledExecutor);
    }

    /**
     * Overrides getPassword to check token expiration before returning the password.
     * If the token is about to expire, it will be refreshed.
     *
     * @return The current valid OAuth2 token
     */
    @Override
    public String getPassword() {
        // Checks on every read, so a caller between scheduled runs still gets a token refreshed
        // within the delay window.
        if (isAboutToExpire()) {
            log.info("Refreshing Token before expiration");
            refresh();
        }
        return super.getPassword();
    }

    /**
     * Checks if the current token is about to expire.
     *
     * @return true if the time left before token expiration is known and less than the refresh delay
     */
    public boolean isAboutToExpire() {
        Duration timeLeft = getTimeBeforeExpiration();
        // A null remaining time means expiry is unknown, so no refresh is triggered. Example: 20s
        // left with a 30s delay gives -10s, so refresh.
        return timeLeft != null && timeLeft.minus(refreshDelay).isNegative();
    }

    /**
     * Registers a scheduled task to periodically check and refresh the token.
     * The task runs at the specified refresh period and handles any exceptions
     * that might occur during token refresh.
     *
     * @param scheduledExecutor The executor for scheduling the token refresh task
     */
    private void registerTokenRefreshScheduler(ScheduledExecutorService scheduledExecutor) {
        log.info("Registering scheduler for token refresh...");

        scheduledExecutor
                .scheduleAtFixedRate(
                        () -> {
                            // The catch keeps the periodic task alive; an exception escaping it
                            // would cancel every later run.
                            try {
                                log.debug("Checking if token needs refresh...");
                                if (isAboutToExpire()) {
                                    log.info("Token is about to expire, refreshing...");
                                    refresh();
                                    log.info("Token refreshed successfully.");
                                } else {
                                    log.debug("Token is still valid, no refresh needed.");
                                }
                            } catch (Exception e) {
                                log.error("Error during token refresh check", e);
                            }
                        },
                        refreshPeriod.toSeconds(),
                        refreshPeriod.toSeconds(),
                        TimeUnit.SECONDS);
    }
}
