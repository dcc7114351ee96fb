package com.brisavio.itserr.messaging.client.oauth2;

import com.rabbitmq.client.credentials.Token;
import com.rabbitmq.client.credentials.oauth2.GsonTokenParser;

import java.util.Map;

/**
 * Requests access tokens from an OAuth 2 token endpoint; the HTTP request and the JSON answer are
 * handled by the RabbitMQ credentials library.
 */
public class HttpTokenRequester implements TokenRequester {

    /**
     * Fully qualified because this class has the same simple name as the library class it wraps.
     */
    private final com.rabbitmq.client.credentials.oauth2.HttpTokenRequester delegate;

    public HttpTokenRequester(String tokenUrl, String clientId, String clientSecret, String grantType,
                              Map<String, String> parameters) {
        // The parameters are sent with each token request in addition to the client id, secret and
        // grant type.
        this.delegate = com.rabbitmq.client.credentials.oauth2.HttpTokenRequester.builder()
                .tokenEndpointUri(tokenUrl)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .grantType(grantType)
                .parameters(parameters)
                .parser(new GsonTokenParser())
                .build();
    }

    @Override
    public Token request() {
        // Every call goes to the token endpoint; caching and refresh are left to the caller.
        return delegate.request();
    }
}
