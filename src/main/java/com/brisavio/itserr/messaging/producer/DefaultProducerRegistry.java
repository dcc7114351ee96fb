package com.brisavio.itserr.messaging.producer;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * DefaultProducerRegistry is an implementation of the ProducerRegistry interface.
 * It maintains a registry of MessageProducer instances and provides methods to
 * retrieve a specific producer by its identifier, as well as to stop all registered
 * producers gracefully during a shutdown process
 */
@Slf4j
public class DefaultProducerRegistry implements ProducerRegistry {

    /**
     * A thread-safe map storing the registered MessageProducer instances,
     * where the key is the identifier of the producer and the value is
     * the MessageProducer instance itself.
     */
    private final Map<String, MessageProducer> producerMap;

    /**
     * Constructs a DefaultProducerRegistry with the provided map of producers.
     *
     * @param producerMap A map containing the producer identifiers as keys and
     *                    their corresponding MessageProducer instances as values.
     */
    public DefaultProducerRegistry(Map<String, MessageProducer> producerMap) {
        // Copies the entries, so later changes to the caller's map are not seen. A null map, or a
        // null key or value in it, throws NullPointerException, since ConcurrentHashMap accepts no
        // nulls.
        this.producerMap = new ConcurrentHashMap<>(producerMap);
    }

    /**
     * Retrieves the MessageProducer instance associated with the given identifier.
     *
     * @param name the identifier of the producer to retrieve.
     * @return the MessageProducer instance corresponding to the specified name,
     * or null if no such producer exists.
     */
    @Override
    public MessageProducer getMessageProducer(String name) {
        // A null name throws NullPointerException rather than returning null, because
        // ConcurrentHashMap rejects null keys.
        return producerMap.get(name);
    }

    /**
     * Starts every registered producer that is a LazyInitMessageProducer.
     */
    @Override
    public void startAll() {
        log.info("Starting Producers");
        producerMap.values().stream()
                .filter(LazyInitMessageProducer.class::isInstance)
                .map(LazyInitMessageProducer.class::cast)
                .forEach(LazyInitMessageProducer::start);
    }

    /**
     * Stops all registered MessageProducer instances gracefully. This method should
     * be invoked during the shutdown process to ensure that all producers are properly
     * closed and resources are released.
     */
    @PreDestroy
    @Override
    public void stopAll() {
        log.info("Stopping Producers");
        // Closed producers stay in the map, so lookups still return them afterwards.
        producerMap.values().forEach(MessageProducer::close);
    }

}
