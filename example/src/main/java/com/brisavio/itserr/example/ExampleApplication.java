package com.brisavio.itserr.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisavio.itserr.messaging.consumer.AbstractSimpleCloudEventConsumer;
import com.brisavio.itserr.messaging.producer.ProducerRegistry;

import io.cloudevents.CloudEvent;

import java.util.Map;
import java.util.UUID;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Publishes each command-line argument that is no option as one event on example-events and prints
 * each event that its consumer gets. Stop it with Ctrl+C.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The consumer's handler, under the name that handler-bean-name gives.
     */
    @Bean
    public AbstractSimpleCloudEventConsumer<String> exampleHandler() {
        // The anonymous subclass keeps String as the runtime type, so each event's data is read as
        // a String.
        return new AbstractSimpleCloudEventConsumer<>(new TypeReference<String>() { }) {
            @Override
            protected void handleEvent(String eventData, CloudEvent cloudEvent) {
                System.out.printf("Received event id=%s type=%s data=%s%n", cloudEvent.getId(), cloudEvent.getType(), eventData);
            }
        };
    }

    @Bean
    public ApplicationRunner publishArguments(ProducerRegistry producerRegistry) {
        return args -> {
            // Only arguments without a leading "--" are published; options such as Spring
            // properties given on the command line are skipped.
            for (String argument : args.getNonOptionArgs()) {
                // Each map key is the message id, so a random UUID per argument gives every
                // message its own id. The null means no application properties.
                producerRegistry.getMessageProducer("example-producer")
                        .publishEvent(Map.of(UUID.randomUUID().toString(), argument), "example.message", "urn:core-messaging:example", null);
            }
        };
    }
}
