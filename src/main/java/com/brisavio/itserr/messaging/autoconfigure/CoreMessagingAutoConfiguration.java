/*
 * Builds the messaging beans from the bound messaging properties. First it builds a shared map of
 * factories, one per RabbitMQ client, keyed by platform and host. The producer and consumer
 * registries then walk the same client and stream list, look up each client's factory by that key,
 * and ask it to create producers or consumers for enabled streams. The startup/shutdown handler
 * receives the factory map and both registries. A no-op failed-message handler is supplied when
 * the context defines none.
 */
package com.brisavio.itserr.messaging.autoconfigure;

import com.brisavio.itserr.marketplace.core.common.io.YamlPropertySourceFactory;
import com.brisavio.itserr.marketplace.core.common.messaging.producer.FailedMessageHandler;
import com.brisavio.itserr.messaging.client.DefaultMessagingStartupShutdownHandler;
import com.brisavio.itserr.messaging.client.MessagingFactory;
import com.brisavio.itserr.messaging.client.MessagingStartupShutdownHandler;
import com.brisavio.itserr.messaging.client.RabbitMQMessagingFactory;
import com.brisavio.itserr.messaging.consumer.ConsumerRegistry;
import com.brisavio.itserr.messaging.consumer.DefaultConsumerRegistry;
import com.brisavio.itserr.messaging.consumer.MessageConsumer;
import com.brisavio.itserr.messaging.consumer.handler.ConsumerMessageHandler;
import com.brisavio.itserr.messaging.enums.ClientPlatform;
import com.brisavio.itserr.messaging.producer.DefaultProducerRegistry;
import com.brisavio.itserr.messaging.producer.MessageProducer;
import com.brisavio.itserr.messaging.producer.NoOpFailedMessageHandler;
import com.brisavio.itserr.messaging.producer.ProducerRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * The whole configuration applies only when messaging.enabled is exactly "true"; if the property
 * is absent nothing here is created. Library defaults come from a YAML file on the classpath
 * loaded through the YAML property source factory.
 */
@Configuration
@PropertySource(name = "core-messaging", value = "classpath:/core-messaging-library.yml", factory = YamlPropertySourceFactory.class)
@EnableConfigurationProperties(MessagingProperties.class)
@Slf4j
@ConditionalOnProperty(name = "messaging.enabled", havingValue = "true")
public class CoreMessagingAutoConfiguration {

    /**
     * Key format shared by all three builder methods; producer and consumer lookups find a
     * client's factory only because they format the key exactly as the factory map does.
     */
    private static final String PLATFORM_HOST_FORMAT = "%s-%s";

    @Bean
    public Map<String, MessagingFactory> messagingFactoryMap(MessagingProperties config) {
        Map<String, MessagingFactory> messagingFactoryMap = new ConcurrentHashMap<>();
        // With no clients configured the map stays empty, and the registries below then end up
        // empty as well.
        if (config.clients() == null) {
            return messagingFactoryMap;
        }
        config.clients().forEach(client -> {
            // The key joins the platform's string form and the host with a hyphen, so two clients
            // with the same platform and host map to one key and the later one's factory replaces
            // the earlier.
            String envKey = String.format(PLATFORM_HOST_FORMAT, client.platform(), client.host());
            // only RabbitMQ clients get a factory, other platforms are skipped
            if (client.platform() == ClientPlatform.RABBITMQ) {
                messagingFactoryMap.put(envKey, new RabbitMQMessagingFactory(client));
            }
        });
        return messagingFactoryMap;
    }

    @Bean
    public ProducerRegistry producerRegistry(MessagingProperties config,
                                             Map<String, MessagingFactory> messagingFactoryMap,
                                             FailedMessageHandler failedMessageHandler) {
        // Producers are keyed by producer name; if two enabled streams use the same name, the
        // later stream's producer overwrites the earlier one.
        Map<String, MessageProducer> messageProducerMap = new HashMap<>();
        List<MessagingClientProperties> clients = config.clients();
        if (clients != null) {
            for (MessagingClientProperties client : clients) {
                String envKey = String.format(PLATFORM_HOST_FORMAT, client.platform(), client.host());
                // Resolves the factory created for this same client in messagingFactoryMap, so
                // each stream's producer comes from its own client's connection settings.
                MessagingFactory messagingFactory = messagingFactoryMap.get(envKey);
                List<MessagingStreamProperties> streams = client.streams();
                if (streams != null) {
                    for (MessagingStreamProperties stream : streams) {
                        // A stream gets a producer only if it has a producer section with enabled
                        // true; an omitted enabled flag binds to false.
                        if (stream.producer() != null && stream.producer().enabled()) {
                            MessageProducer messageProducer = messagingFactory
                                    .createMessageProducer(stream, failedMessageHandler);
                            messageProducerMap.put(stream.producer().name(), messageProducer);
                        }
                    }
                }
            }
        }
        return new DefaultProducerRegistry(messageProducerMap);
    }

    @Bean
    public ConsumerRegistry consumerRegistry(MessagingProperties messagingProperties,
                                             Map<String, MessagingFactory> messagingFactoryMap,
                                             Map<String, ConsumerMessageHandler> consumerMessageHandler) {
        List<MessageConsumer> messageConsumerList = new ArrayList<>();
        List<MessagingClientProperties> clients = messagingProperties.clients();
        if (clients != null) {
            for (MessagingClientProperties client : clients) {
                String envKey = String.format(PLATFORM_HOST_FORMAT, client.platform(), client.host());
                MessagingFactory messagingFactory = messagingFactoryMap.get(envKey);
                List<MessagingStreamProperties> streams = client.streams();
                if (streams != null) {
                    for (MessagingStreamProperties stream : streams) {
                        if (stream.consumer() != null && stream.consumer().enabled()) {
                            // One enabled consumer stream may yield several consumers; all of them
                            // are appended to the single flat list.
                            List<MessageConsumer> consumers = messagingFactory.createConsumers(stream, consumerMessageHandler);
                            messageConsumerList.addAll(consumers);
                        }
                    }
                }
            }
        }
        return new DefaultConsumerRegistry(messageConsumerList);
    }

    @Bean
    public MessagingStartupShutdownHandler messagingStartupShutdownHandler(Map<String, MessagingFactory> messagingFactoryMap,
                                                                           ProducerRegistry producerRegistry,
                                                                           ConsumerRegistry consumerRegistry) {
        // Receives the factory map and both registries, which between them hold the factories,
        // producers and consumers built above.
        return new DefaultMessagingStartupShutdownHandler(messagingFactoryMap, producerRegistry, consumerRegistry);
    }

    /**
     * An application that defines its own FailedMessageHandler bean replaces this default, and the
     * producer registry then uses that one.
     */
    @ConditionalOnMissingBean
    @Bean
    public FailedMessageHandler failedMessageHandler() {
        return new NoOpFailedMessageHandler();
    }
}
