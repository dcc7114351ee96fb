package com.brisavio.itserr.messaging.client.oauth2;

import com.rabbitmq.client.credentials.Token;

/**
 * Gets an OAuth 2 access token, with its value and expiry time.
 */
public interface TokenRequester {

    /**
     * Requests a new access token.
     *
     * @return the token
     */
    Token request();
}
