/*
 * Checks OAuth 2 sign-in to the broker in both client-authentication modes. properties builds a
 * client 0 configuration with the token URL, and its username and password carry the same client
 * id and secret that the third test passes directly. It adds one stream through
 * MessagingJobsTest.stream. Each parameterized test starts its own application: a correct secret
 * must carry an event end to end, and a wrong one must make startup throw. The last test uses
 * OAuth2ClientCredentialsProvider with a plain stream Environment.
 */
package com.brisavio.itserr.messaging;

import com.brisavio.itserr.messaging.TestApplication.Recording;
import com.brisavio.itserr.messaging.producer.ProducerRegistry;
import com.brisavio.itserr.messaging.security.OAuth2ClientCredentialsProvider;
import com.brisavio.itserr.messaging.security.OAuth2ClientCredentialsProviderBuilder;
import com.rabbitmq.stream.Environment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Sign-in to the broker with client-credentials tokens from the sign-in stand-in.
 */
class OAuth2Test {

    private static List<String> properties(String clientAuthentication, String secret) {
        List<String> properties = new ArrayList<>(List.of("messaging.enabled=true",
                "messaging.clients[0].platform=RABBITMQ", "messaging.clients[0].host=localhost",
                "messaging.clients[0].keycloak-token-url=" + Broker.TOKEN_URL,
                "messaging.clients[0].username=core-messaging", "messaging.clients[0].password=" + secret,
                "messaging.clients[0].client-authentication=" + clientAuthentication));
        MessagingJobsTest.stream(properties, 0, "signed-in", "recording");
        return properties;
    }

    /**
     * Runs once for each ClientAuthentication value, so both ways of getting tokens go through the
     * same steps.
     */
    @ParameterizedTest
    @ValueSource(strings = {"CREDENTIAL_MANAGER", "CREDENTIAL_PROVIDER"})
    void aSignedInClientPublishesAndConsumes(String clientAuthentication) throws Exception {
        try (ConfigurableApplicationContext context = Broker.run(
                properties(clientAuthentication, Broker.CLIENT_SECRET).toArray(String[]::new))) {
            // Waits for the producers and consumers to start before publishing.
            Broker.awaitInitialized(context);
            context.getBean(ProducerRegistry.class).getMessageProducer("signed-in")
                    .publishEvent(Map.of("signed-1", Map.of("by", "token")), "signed.in", "urn:test", null);

            // The recording bean gets the data only if both the producer and the consumer signed
            // in with tokens.
            assertEquals(Map.of("by", "token"), context.getBean("recording", Recording.class).received.poll(10, TimeUnit.SECONDS));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"CREDENTIAL_MANAGER", "CREDENTIAL_PROVIDER"})
    void aWrongClientSecretDoesNotConnect(String clientAuthentication) {
        // Any exception passes the test; close runs only if startup succeeds, so that no context
        // is left running.
        assertThrows(Exception.class, () -> Broker.run(properties(clientAuthentication, "wrong-secret").toArray(String[]::new)).close());
    }

    @Test
    void theBrokerAcceptsTheTokenOfOAuth2ClientCredentialsProvider() {
        // The provider schedules its token refresh on this executor; shutdownNow in finally stops
        // its thread after the test.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        OAuth2ClientCredentialsProvider provider = OAuth2ClientCredentialsProviderBuilder.builder()
                .tokenEndpointUri(Broker.TOKEN_URL).clientId("core-messaging").clientSecret(Broker.CLIENT_SECRET)
                .grantType("client_credentials").parameters(Map.of()).scheduledExecutor(scheduler)
                .refreshDelay(Duration.ofSeconds(60)).refreshPeriod(Duration.ofSeconds(30)).build().build();
        try (Environment environment = Environment.builder().credentialsProvider(provider).build()) {
            // A non-empty password shows that a token was fetched from the token URL.
            assertFalse(provider.getPassword().isEmpty());
            // streamExists makes a real broker call, so getting false rather than an exception
            // shows that the broker accepted the token.
            assertFalse(environment.streamExists("no-such-stream"));
        } finally {
            scheduler.shutdownNow();
        }
    }
}
