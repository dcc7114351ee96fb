package com.brisavio.itserr.messaging.enums;

/**
 * How a client that signs in with OAuth 2 obtains its tokens.
 */
public enum ClientAuthentication {
    /**
     * The stream client's own OAuth 2 configuration requests and refreshes the tokens.
     */
    CREDENTIAL_MANAGER,
    /**
     * The project's token requester and credentials provider request and refresh the tokens.
     */
    CREDENTIAL_PROVIDER
}
