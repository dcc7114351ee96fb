package com.brisavio.itserr.messaging.client.oauth2;

import com.rabbitmq.client.credentials.Token;
import com.rabbitmq.stream.sasl.UsernamePasswordCredentialsProvider;

import java.time.Duration;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

/**
 * Credentials whose password is the current OAuth 2 access token. A new token is requested when
 * there is none or the current one expires within refreshBefore.
 */
@Slf4j
public class RabbitMQOAuthCredentialProvider implements UsernamePasswordCredentialsProvider {

    private final TokenRequester tokenRequester;
    private final Duration refreshBefore;
    /**
     * Read and written only inside the synchronized getPassword, so it needs no volatile.
     */
    private Token token;

    public RabbitMQOAuthCredentialProvider(TokenRequester tokenRequester, Duration refreshBefore) {
        this.tokenRequester = tokenRequester;
        this.refreshBefore = refreshBefore;
    }

    /**
     * The broker takes the user from the token, so no username is sent.
     */
    @Override
    public String getUsername() {
        return "";
    }

    /**
     * Synchronized so that concurrent connections share one token request instead of each fetching
     * their own.
     */
    @Override
    public synchronized String getPassword() {
        // For example, with refreshBefore of 60 s, a token that expires at 10:00 is replaced by
        // any call from 09:59 on.
        if (token == null || token.expirationTime().minus(refreshBefore).isBefore(Instant.now())) {
            log.info("Requesting a new access token");
            // If the request throws, the old token stays in place and the next call tries again.
            token = tokenRequester.request();
        }
        return token.value();
    }
}
