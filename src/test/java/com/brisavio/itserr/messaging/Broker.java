package com.brisavio.itserr.messaging;

import com.brisavio.itserr.messaging.client.MessagingStartupShutdownHandler;
import com.rabbitmq.stream.Consumer;
import com.rabbitmq.stream.Environment;
import com.rabbitmq.stream.OffsetSpecification;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The broker and token stand-in that scripts/rabbitmq.sh starts, and an application run against them.
 */
public final class Broker {

    /**
     * Environment variables can move the port or change the secret; otherwise these defaults are
     * used.
     */
    public static final String TOKEN_URL = "http://localhost:" + System.getenv().getOrDefault("TOKEN_PORT", "8089") + "/token";
    public static final String CLIENT_SECRET = System.getenv().getOrDefault("OAUTH_CLIENT_SECRET", "core-messaging-secret");

    private Broker() {
    }

    /** Creates a super stream of two partitions under a name of its own. */
    public static String superStream(String prefix) {
        // A random suffix gives each caller a fresh stream, so messages left by earlier runs are
        // never read.
        String name = prefix + "-" + UUID.randomUUID();
        // Uses the stream client's default connection settings, because no host or credentials are
        // set here.
        try (Environment environment = Environment.builder().build()) {
            // Two partitions spread messages over separate streams, so their order across
            // partitions is not fixed.
            environment.streamCreator().name(name).superStream().partitions(2).creator().create();
        }
        return name;
    }

    /** Reads the bodies on a super stream from its first offset, waiting up to 10 s for each. */
    public static List<String> read(String superStream, int count) throws InterruptedException {
        // The message handler runs on a client thread; the blocking queue hands bodies over to the
        // test thread.
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Reading from the first offset also picks up messages published before this consumer
        // subscribed.
        try (Environment environment = Environment.builder().build();
             Consumer ignored = environment.consumerBuilder().superStream(superStream).offset(OffsetSpecification.first())
                     .messageHandler((context, message) -> bodies.add(new String(message.getBodyAsBinary(), StandardCharsets.UTF_8)))
                     .build()) {
            List<String> read = new ArrayList<>();
            while (read.size() < count) {
                // The timeout applies to each message, not to the total; three messages may take
                // up to 30 s.
                String body = bodies.poll(10, TimeUnit.SECONDS);
                // poll returns null on timeout, which fails the test with the count reached so
                // far.
                assertTrue(body != null, "only " + read.size() + " of " + count + " messages on " + superStream);
                read.add(body);
            }
            // Messages beyond count are ignored once the consumer closes.
            return read;
        }
    }

    /** Runs the test application as Spring Boot runs an application, with the given properties as its arguments. */
    public static ConfigurableApplicationContext run(String... properties) {
        // NONE starts no web server. The "--" prefix turns each property into a command-line
        // argument, which overrides the library YAML.
        return new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.NONE)
                .run(Arrays.stream(properties).map(property -> "--" + property).toArray(String[]::new));
    }

    /** Waits until the producers and consumers have started. */
    public static void awaitInitialized(ConfigurableApplicationContext context) throws InterruptedException {
        // nanoTime is monotonic, so changes to the wall clock cannot shorten or stretch the 30 s.
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!context.getBean(MessagingStartupShutdownHandler.class).isInitialized()) {
            assertTrue(System.nanoTime() < deadline, "messaging not initialized within 30 s");
            Thread.sleep(200);
        }
    }
}
