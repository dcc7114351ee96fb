/*
 * Builds RabbitMQ stream producers and consumers on super streams from one shared stream
 * Environment, which the constructor creates from the client properties. The constructor chooses
 * the credentials: username and password, OAuth2 through the stream client, or a custom
 * token-based credentials provider. It can also force every connection to the configured host and
 * port. Producer builders are routed by message ID and handed unbuilt to wrapper classes, together
 * with retry settings. createConsumers wraps the named handler in a retrying handler with an
 * optional dead-letter producer, builds one consumer per unit of concurrency, and close closes the
 * shared environment.
 */
package com.brisavio.itserr.messaging.client;

import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;
import com.brisavio.itserr.messaging.autoconfigure.MessagingClientProperties;
import com.brisavio.itserr.messaging.autoconfigure.MessagingConsumerProperties;
import com.brisavio.itserr.messaging.autoconfigure.MessagingDlqProperties;
import com.brisavio.itserr.messaging.autoconfigure.MessagingProducerProperties;
import com.brisavio.itserr.messaging.autoconfigure.MessagingStreamProperties;
import com.brisavio.itserr.messaging.autoconfigure.RetryProperties;
import com.brisavio.itserr.messaging.client.oauth2.HttpTokenRequester;
import com.brisavio.itserr.messaging.client.oauth2.RabbitMQOAuthCredentialProvider;
import com.brisavio.itserr.messaging.client.oauth2.TokenRequester;
import com.brisavio.itserr.messaging.consumer.MessageConsumer;
import com.brisavio.itserr.messaging.consumer.RabbitMQMessageConsumer;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;
import com.brisavio.itserr.messaging.consumer.handler.RetryableMessageHandler;
import com.brisavio.itserr.messaging.enums.TrackingStrategy;
import com.brisavio.itserr.messaging.producer.DlqMessageProducer;
import com.brisavio.itserr.messaging.producer.MessageProducer;
import com.brisavio.itserr.messaging.producer.RabbitMQDlqMessageProducer;
import com.brisavio.itserr.messaging.producer.RabbitMQMessageProducer;
import com.rabbitmq.stream.Address;
import com.rabbitmq.stream.ConsumerBuilder;
import com.rabbitmq.stream.Environment;
import com.rabbitmq.stream.EnvironmentBuilder;
import com.rabbitmq.stream.OffsetSpecification;
import com.rabbitmq.stream.ProducerBuilder;
import com.rabbitmq.stream.sasl.CredentialsProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * Factory implementation for creating RabbitMQ messaging components.
 * <p>
 * This class implements the MessagingFactory interface and provides methods for creating
 * configured RabbitMQ producers, consumers, and dead letter queue producers based on
 * the provided properties.
 */
@Slf4j
public class RabbitMQMessagingFactory implements MessagingFactory {

    /**
     * Shared by every producer and consumer builder this factory creates; its lazyInit flag is
     * passed to each wrapper.
     */
    private final RabbitMQEnvironment environment;

    /**
     * Creates a new RabbitMQMessagingFactory with the specified client properties.
     *
     * @param messagingClientProperties the configuration properties for the RabbitMQ client
     */
    public RabbitMQMessagingFactory(MessagingClientProperties messagingClientProperties) {
        // The URI carries only host and port; vhost, heartbeat, RPC timeout and lazy
        // initialization are set separately on the builder.
        EnvironmentBuilder environmentBuilder = Environment.builder()
                .uri(buildRabbitMQUri(messagingClientProperties))
                .virtualHost(messagingClientProperties.vhost())
                .requestedHeartbeat(messagingClientProperties.heartbeatInterval())
                .rpcTimeout(messagingClientProperties.requestTimeout())
                .lazyInitialization(messagingClientProperties.enableLazyInit());

        configureCredentials(environmentBuilder, messagingClientProperties);
        // When enabled, the resolver replaces every broker address the client would connect to
        // with the configured host and port. A broker advertising its own node address is then
        // still reached through the single configured entry point.
        if (messagingClientProperties.enableAddressResolution()) {
            var entryPoint = new Address(
                    messagingClientProperties.host(),
                    messagingClientProperties.port()
            );
            environmentBuilder.addressResolver(address -> {
                log.debug("Routing to load balancer instead of {}", address);
                return entryPoint;
            });
        }

        this.environment = new RabbitMQEnvironment(environmentBuilder.build(), messagingClientProperties.enableLazyInit());
    }

    /**
     * Builds the RabbitMQ URI, in the form rabbitmq-stream://host:port
     *
     * @param messagingClientProperties client properties
     * @return built Rabbitmq URI (rabbitmq-stream://host:port)
     */
    private String buildRabbitMQUri(MessagingClientProperties messagingClientProperties) {
        return String.format("rabbitmq-stream://%s:%d", messagingClientProperties.host(),
                messagingClientProperties.port());
    }

    /**
     * OAuth is chosen only by a non-blank token URL; in that case username and password serve as
     * the client ID and secret.
     */
    private boolean isOAuthConfigured(MessagingClientProperties messagingClientProperties) {
        return StringUtils.hasText(messagingClientProperties.keycloakTokenUrl());

    }

    /**
     * Always returns a new mutable map, which is empty when the configured parameters are null or
     * empty, so callers can iterate it without a null check.
     */
    private Map<String, String> getOauthParameters(MessagingClientProperties messagingClientProperties) {
        Map<String, String> oauthParametersMap = new HashMap<>();
        if (messagingClientProperties.oauthParameters() != null && !messagingClientProperties.oauthParameters().isEmpty()) {
            oauthParametersMap.putAll(messagingClientProperties.oauthParameters());
        }
        return oauthParametersMap;
    }

    /**
     * Configures authentication credentials
     *
     * @param environmentBuilder        the environment builder to configure
     * @param messagingClientProperties the client properties containing credentials
     */
    private void configureCredentials(EnvironmentBuilder environmentBuilder,
                                      MessagingClientProperties messagingClientProperties) {
        // CLIENT_CREDENTIALS - Method 1
        if (isOAuthConfigured(messagingClientProperties)) {
            Map<String, String> oauthParameters = getOauthParameters(messagingClientProperties);
            // An arrow switch statement with no default, so a value matching neither case
            // configures no credentials here; a null value throws NullPointerException.
            switch (messagingClientProperties.clientAuthentication()) {
                case CREDENTIAL_MANAGER -> {
                    // Token fetching and refresh are left to the stream client's own OAuth2
                    // support, and each extra parameter is added to the token request.
                    var oAuth2Configuration = environmentBuilder.oauth2()
                            .clientId(messagingClientProperties.username())
                            .clientSecret(messagingClientProperties.password())
                            .tokenEndpointUri(messagingClientProperties.keycloakTokenUrl())
                            .grantType(messagingClientProperties.grantType());
                    oauthParameters.forEach(oAuth2Configuration::parameter);
                }
                case CREDENTIAL_PROVIDER -> {
                    // CLIENT_CREDENTIALS - Method 2
                    TokenRequester tokenRequester = new HttpTokenRequester(
                            messagingClientProperties.keycloakTokenUrl(),
                            messagingClientProperties.username(),
                            messagingClientProperties.password(),
                            messagingClientProperties.grantType(),
                            oauthParameters
                    );
                    // Here the custom requester fetches tokens, and refreshBefore is handed to the
                    // provider that supplies them as connection credentials.
                    CredentialsProvider credentialsProvider = new RabbitMQOAuthCredentialProvider(
                            tokenRequester,
                            messagingClientProperties.refreshBefore()
                    );
                    environmentBuilder.credentialsProvider(credentialsProvider);
                }
            }
        } else {
            // Without a token URL, username and password are sent as plain credentials.
            environmentBuilder.username(messagingClientProperties.username())
                    .password(messagingClientProperties.password());
        }
    }


    @Override
    public MessageProducer createMessageProducer(final MessagingStreamProperties messagingStreamProperties,
                                                 final FailedMessageHandler failedMessageHandler) {
        var producerName = getProducerName(messagingStreamProperties.producer().name());
        // Publishes to the super stream named in the stream properties. Routing takes the message
        // ID as a string, so messages with the same ID go to the same partition, and
        // producerBuilder() returns from the routing configuration to the builder.
        var producerBuilder = environment.producerBuilder()
                .name(producerName)
                .superStream(messagingStreamProperties.name())
                .routing(message -> message.getProperties().getMessageIdAsString())
                .producerBuilder();

        configureProducerFiltering(producerBuilder, messagingStreamProperties.producer());
        configureProducerBatching(producerBuilder, messagingStreamProperties.producer());
        // The producer's retry attempts and backoff are packed into RetryProperties for the
        // wrapper, which does the publishing.
        final RetryProperties retryProperties = new RetryProperties(messagingStreamProperties.producer().retryAttempts(),
                messagingStreamProperties.producer().retryBackoffMs());

        log.info("{}: Stream producer is ready with name: {}", messagingStreamProperties.producer().name(), producerName);

        // The builder is passed on unbuilt, along with the lazyInit flag, so the wrapper decides
        // when the producer is created.
        return new RabbitMQMessageProducer(environment.isLazyInit(),
                producerBuilder,
                messagingStreamProperties.name(),
                retryProperties,
                failedMessageHandler);
    }

    /**
     * Determines the producer name based on available environment information.
     * <p>
     * The producer name is determined in the following order:
     * 1. If a task slot number is available (ENV_TASK_SLOT), append it to the base name
     * 2. If an instance ID is available, use that
     * 3. Generate a random UUID-based name
     *
     * @param name the base name to use for the producer
     * @return a unique producer name
     */
    private String getProducerName(final String name) {
        // With base name orders and ENV_TASK_SLOT set to "2", the result is orders-2 after quotes
        // are stripped. A non-blank INSTANCE_ID replaces the base name entirely. Otherwise a
        // random UUID suffix gives every call a different name.
        final String replicaNumber = System.getenv("ENV_TASK_SLOT");
        if (StringUtils.hasText(replicaNumber)) {
            return name + "-" + replicaNumber.replace("\"", "");
        }
        final String instanceId = System.getenv("INSTANCE_ID");
        if (StringUtils.hasText(instanceId)) {
            return instanceId.replace("\"", "");
        } else {
            return name + "-" + UUID.randomUUID();
        }
    }

    /**
     * Configures producer filtering based on the specified filter property key.
     *
     * @param properties the producer properties
     */
    private void configureProducerFiltering(final ProducerBuilder builder, final MessagingProducerProperties properties) {
        // Only a non-null key enables filtering, and every published message must then carry that
        // application property.
        if (properties.filterPropertyKey() != null) {
            log.info("Enabling filter for: {}", properties.filterPropertyKey());
            builder.filterValue(msg -> {
                try {
                    Object value = msg.getApplicationProperties().get(properties.filterPropertyKey());
                    // A missing property throws, and the catch rethrows it wrapped with the key's
                    // name, so such a message fails during filter value extraction instead of
                    // being sent without a filter value.
                    if (value == null) {
                        throw new IllegalArgumentException(
                                "Filter property '" + properties.filterPropertyKey() + "' not found in message application properties");
                    }
                    return value.toString();
                } catch (Exception e) {
                    log.error("Failed to extract filter value from message: {}", e.getMessage());
                    throw new RuntimeException("Failed to extract filter value for property '" + properties.filterPropertyKey() + "'", e);
                }
            });
        }
    }

    private void configureProducerBatching(final ProducerBuilder builder, final MessagingProducerProperties properties) {
        // Zero means unset for each numeric setting and leaves the client default in place;
        // compression is skipped when null.
        if (properties.batchSize() != 0) {
            builder.batchSize(properties.batchSize());
        }
        if (properties.batchPublishingDelay() != 0) {
            // batchPublishingDelay is taken as milliseconds, so 100 gives a 100 ms delay.
            builder.batchPublishingDelay(Duration.ofMillis(properties.batchPublishingDelay()));
        }
        if (properties.subEntrySize() != 0) {
            builder.subEntrySize(properties.subEntrySize());
        }
        if (properties.compression() != null) {
            builder.compression(properties.compression());
        }
    }

    @Override
    public List<MessageConsumer> createConsumers(final MessagingStreamProperties messagingStreamProperties,
                                                 final Map<String, ConsumerMessageHandler> consumerMessageHandler) {
        // The handler is looked up by the configured bean name; a name missing from the map yields
        // null, which is passed on to the retrying handler.
        ConsumerMessageHandler messageHandler = consumerMessageHandler.get(messagingStreamProperties.consumer().handlerBeanName());
        MessagingDlqProperties dlq = messagingStreamProperties.consumer().dlq();
        // At most one dead-letter producer is made per call, only when DLQ settings exist, and it
        // is shared by all consumers built below.
        DlqMessageProducer dlqProducer = dlq != null ? createDeadLetterProducer(dlq.name()) : null;
        RetryProperties retryProperties = new RetryProperties(messagingStreamProperties.consumer().retryAttempts(),
                messagingStreamProperties.consumer().retryBackoffMs());

        // A single retrying handler instance is shared by every consumer built for this stream.
        var handler = new RetryableMessageHandler(
                messageHandler,
                retryProperties,
                dlqProducer
        );

        List<MessageConsumer> consumers = new ArrayList<>();
        // Builds one consumer per unit of concurrency, numbered from 1: concurrency 3 gives three
        // consumers, and zero or a negative value gives an empty list. Every consumer uses the
        // same name from the properties.
        for (int i = 1; i <= messagingStreamProperties.consumer().concurrency(); i++) {
            var consumerBuilder = createStreamConsumer(messagingStreamProperties.name(),
                    messagingStreamProperties.consumer(),
                    handler,
                    i);
            consumers.add(
                    new RabbitMQMessageConsumer(environment.isLazyInit(),
                            consumerBuilder,
                            messagingStreamProperties.name())
            );
        }

        return consumers;
    }

    /**
     * Creates a stream consumer builder for the specified superstream with the given properties.
     * <p>
     * This is a high-level convenience method that configures a stream consumer builder
     * based on the provided properties and handler.
     *
     * @param streamName         the name of the superstream to consume from
     * @param handler            the retryable message handler for processing messages
     * @param consumerId         A number that identifies the consumer
     * @param properties         the consumer configuration properties
     * @return a configured ConsumerBuilder instance
     */
    public ConsumerBuilder createStreamConsumer(
            final String streamName,
            final MessagingConsumerProperties properties,
            final RetryableMessageHandler handler,
            final int consumerId) {

        // On RabbitMQ streams the consumer name identifies the consumer for offset tracking and
        // for single active consumer groups, and the start offset comes from the configured
        // strategy.
        var builder = environment.consumerBuilder()
                .superStream(streamName)
                .name(properties.name())
                .offset(configureOffsetStrategy(properties))
                .messageHandler(handler);

        configureConsumerType(builder, properties);
        configureTrackingStrategy(builder, properties);
        configureConsumerFiltering(builder, properties);

        return builder;
    }

    /**
     * Configures the consumer type (single-active or shared).
     *
     * @param builder    the consumer builder
     * @param properties the consumer properties
     */
    private void configureConsumerType(final ConsumerBuilder builder, final MessagingConsumerProperties properties) {
        if (properties.singleActiveConsumer()) {
            builder.singleActiveConsumer();
        }
    }

    /**
     * Configures the message tracking strategy.
     *
     * @param builder    the consumer builder
     * @param properties the consumer properties
     */
    private void configureTrackingStrategy(final ConsumerBuilder builder, final MessagingConsumerProperties properties) {
        // Any value other than AUTO, including null, selects manual tracking.
        if (properties.trackingStrategy() == TrackingStrategy.AUTO) {
            builder.autoTrackingStrategy();
        } else {
            builder.manualTrackingStrategy();
        }
    }


    private void configureConsumerFiltering(final ConsumerBuilder builder, final MessagingConsumerProperties properties) {
        // Filtering is set up only when both the filter settings and their values are present. The
        // values string is split on commas with any surrounding whitespace, so "a, b ,c" becomes
        // a, b and c.
        if (properties.filter() != null && properties.filter().values() != null) {
            builder.filter()
                    .values(properties.filter().values().split("\\s*,\\s*"))
                    .postFilter(msg -> {
                        var propertyValue = msg.getApplicationProperties().get(properties.filter().propertyKey());
                        // exact match against the comma-separated filter values
                        return (propertyValue != null && Arrays.asList(properties.filter().values().split("\\s*,\\s*"))
                                .contains(propertyValue.toString()));
                    })
                    .builder();
            // Also asks the broker to deliver messages published without a filter value, though
            // the post filter still drops any of them that lack the property.
            if (properties.filter().matchUnfiltered()) {
                builder.filter().matchUnfiltered(true);
            }
        }
    }

    /**
     * Configures the consumer offset start strategy based on the provided property
     */
    private OffsetSpecification configureOffsetStrategy(final MessagingConsumerProperties consumerClientProperties) {
        // Each strategy maps to a start point, and OFFSET uses exactOffset. Any value not listed
        // falls back to next, and a null strategy throws NullPointerException.
        return switch (consumerClientProperties.offsetStrategy()) {
            case FIRST -> {
                log.info("Setting offset strategy to consume from beginning");
                yield OffsetSpecification.first();
            }
            case LAST -> {
                log.info("Setting offset strategy to consume from most recent message");
                yield OffsetSpecification.last();
            }
            case NEXT -> {
                log.info("Setting offset strategy to consume from the the next available offset");
                yield OffsetSpecification.next();
            }
            case OFFSET -> {
                log.info("Setting offset strategy to consume from exact offset: {}", consumerClientProperties.exactOffset());
                yield OffsetSpecification.offset(consumerClientProperties.exactOffset());
            }
            default -> {
                log.warn("Invalid offset strategy '{}', defaulting to 'next'", consumerClientProperties.exactOffset());
                yield OffsetSpecification.next();
            }
        };
    }


    /**
     * Creates a producer for sending messages to a dead letter queue.
     * <p>
     * This method creates a specialized producer for the dead letter queue.
     *
     * @param deadLetterQueueName the name for the dead letter queue
     * @return a DlqMessageProducer instance
     */
    public DlqMessageProducer createDeadLetterProducer(final String deadLetterQueueName) {
        // Queue name payments gives the base name DLQ-payments before the slot, instance or UUID
        // rules apply. Like the main producer it routes by message ID, but it gets no filtering,
        // batching or retry settings.
        var producerName = getProducerName("DLQ-" + deadLetterQueueName);
        var producerBuilder = environment.producerBuilder()
                .name(producerName)
                .superStream(deadLetterQueueName)
                .routing(message -> message.getProperties().getMessageIdAsString())
                .producerBuilder();

        log.info("{}: DLQ Stream producer is ready with name: {}", deadLetterQueueName, producerName);

        return new RabbitMQDlqMessageProducer(
                environment.isLazyInit(),
                producerBuilder,
                deadLetterQueueName);
    }

    @Override
    public void close() {
        // The startup/shutdown handler calls this for every factory in its map when the
        // application fails or its context closes.
        log.info("Closing stream environment");
        environment.close();
    }

}
