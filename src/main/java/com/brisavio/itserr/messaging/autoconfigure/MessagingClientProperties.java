/*
 * Connection, authentication and stream settings for one messaging client, bound from an entry
 * under messaging.clients. Platform and host together form the key for this client's factory, so
 * entries sharing both also share a factory. Durations bind from strings such as 60s.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import com.brisavio.itserr.messaging.enums.ClientAuthentication;
import com.brisavio.itserr.messaging.enums.ClientPlatform;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.bind.DefaultValue;

public record MessagingClientProperties(
    ClientPlatform platform,
    String host,
    boolean enableAddressResolution,
    @DefaultValue("5552") int port,
    @DefaultValue("/") String vhost,
    String username,
    String password,
    String keycloakTokenUrl,
    @DefaultValue("client_credentials") String grantType,
    @DefaultValue("60s") Duration refreshBefore,
    Map<String, String> oauthParameters,
    @DefaultValue("20s") Duration heartbeatInterval,
    @DefaultValue("30s") Duration requestTimeout,
    boolean enableLazyInit,
    @DefaultValue("CREDENTIAL_MANAGER") ClientAuthentication clientAuthentication,
    List<MessagingStreamProperties> streams) {
}
