/*
 * Collects the provider's settings through Lombok's generated builder, so a provider comes from
 * builder()...build() followed by this class's own build(), which passes every field unchanged to
 * the provider constructor.
 */
package com.brisavio.itserr.messaging.security;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Builder;

/**
 * Lombok Builder for OAuth2ClientCredentialsProvider.
 */

@Builder
public class OAuth2ClientCredentialsProviderBuilder {

    private String tokenEndpointUri;
    private String clientId;
    private String clientSecret;
    private String grantType;

    private Duration refreshDelay;
    private Duration refreshPeriod;

    private final Map<String, String> parameters;
    private final ScheduledExecutorService scheduledExecutor;

    public OAuth2ClientCredentialsProvider build() {
        // Each call starts a new recurring refresh task on scheduledExecutor; refreshPeriod must
        // be at least one second, since toSeconds truncates and a zero period is rejected.
        return new OAuth2ClientCredentialsProvider(
                tokenEndpointUri,
                clientId,
                clientSecret,
                grantType,
                parameters,
                refreshDelay,
                refreshPeriod,
                scheduledExecutor);
    }
}
