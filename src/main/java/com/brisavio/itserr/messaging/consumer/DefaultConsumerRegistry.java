/*
 * Keeps a set of message consumers guarded by a lock on that set. New consumers are added without
 * duplicates, all of them are started on request, and all are closed when the container destroys
 * the bean.
 */
package com.brisavio.itserr.messaging.consumer;

import jakarta.annotation.PreDestroy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

/**
 * Default implementation of {@link ConsumerRegistry}.
 * <p>
 * Maintains a thread-safe registry of {@link MessageConsumer} instances and
 * ensures that all consumers are properly closed during application shutdown.
 *
 */
@Slf4j
public class DefaultConsumerRegistry implements ConsumerRegistry {

    private final Set<MessageConsumer> messageConsumers;

    public DefaultConsumerRegistry(Collection<MessageConsumer> messageConsumers) {
        // Copies the collection, so later changes to it are not seen and equal consumers collapse
        // into one.
        this.messageConsumers = new HashSet<>(messageConsumers);
    }

    @Override
    public void register(@NonNull final MessageConsumer messageConsumer) {
        final boolean added;
        synchronized (messageConsumers) {
            added = messageConsumers.add(messageConsumer);
        }
        // add returns false for a consumer already present, so a duplicate is neither stored twice
        // nor logged.
        if (added) {
            log.debug("Registered consumer");
        }
    }

    @Override
    public void startAll() {
        log.info("Starting Consumers");
        synchronized (messageConsumers) {
            messageConsumers.forEach(MessageConsumer::start);
        }
    }

    @Override
    @PreDestroy
    public void stopAll() {
        log.info("Stopping Consumers");
        synchronized (messageConsumers) {
            // Closes consumers in parallel while holding the lock, so register and startAll wait
            // until every close returns.
            messageConsumers.parallelStream()
                    .forEach(MessageConsumer::close);
        }
    }
}
