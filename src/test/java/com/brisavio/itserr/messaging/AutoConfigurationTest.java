/*
 * Starts the test application through Broker.run with no messaging client configured. It checks
 * that messaging.enabled switches the ProducerRegistry bean on, and that the failed-message mode
 * has a default which a command-line property can override.
 */
package com.brisavio.itserr.messaging;

import com.brisavio.itserr.messaging.producer.ProducerRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The switch and the library's YAML defaults, on an application with no client configured.
 */
class AutoConfigurationTest {

    private static final String MODE = "messaging.failed-message-handler.mode";

    @Test
    void withoutMessagingEnabledThereAreNoMessagingBeans() {
        try (ConfigurableApplicationContext context = Broker.run()) {
            assertTrue(context.getBeansOfType(ProducerRegistry.class).isEmpty());
        }
    }

    @Test
    void theLibraryYamlGivesDefaultsThatTheApplicationOverrides() {
        try (ConfigurableApplicationContext context = Broker.run("messaging.enabled=true")) {
            assertEquals(1, context.getBeansOfType(ProducerRegistry.class).size());
            // No mode is passed here, so the value must come from the defaults.
            assertEquals("NOOP", context.getEnvironment().getProperty(MODE));
        }
        // The value is passed in lowercase, so reading back "noop" proves the argument won over
        // the uppercase default.
        try (ConfigurableApplicationContext context = Broker.run("messaging.enabled=true", MODE + "=noop")) {
            assertEquals("noop", context.getEnvironment().getProperty(MODE));
        }
    }
}
