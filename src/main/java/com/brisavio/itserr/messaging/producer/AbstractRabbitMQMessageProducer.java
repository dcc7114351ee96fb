package com.brisavio.itserr.messaging.producer;

import com.brisavio.itserr.messaging.exception.WP2MessagingException;
import com.rabbitmq.stream.Producer;
import com.rabbitmq.stream.ProducerBuilder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

/**
 * Abstract base class for RabbitMQ message producers that supports lazy
 * initialization.
 *
 * <p>
 * This class provides the foundation for producers that can operate in both
 * eager and lazy initialization modes. It manages the lifecycle of the
 * underlying RabbitMQ producer and provides thread-safe initialization.
 * </p>
 *
 * <p>
 * In lazy mode, the producer is not initialized until the first message is sent
 * or start() is called. Lazy initialization defers the creation of RabbitMQ
 * producers until they are actually needed.
 * </p>
 */
@Slf4j
public abstract class AbstractRabbitMQMessageProducer implements LazyInitMessageProducer {

    /**
     * The lock is static, so initialization, close and checks of every producer instance contend
     * on the same lock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private ProducerBuilder producerBuilder;
    private Producer producer;
    private final String stream;
    /**
     * This stays true after close(). That lets checkInitialized tell "closed" from "never
     * initialized", and stops maybeInitializeProducer from building again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Constructs an abstract producer with the specified configuration.
     *
     * @param isLazyInit      if true, the producer will be initialized on first use
     *                        rather than immediately during construction
     * @param producerBuilder the RabbitMQ producer builder used to create the
     *                        actual producer instance
     * @param stream          the name of the RabbitMQ stream this producer sends
     *                        messages to
     */
    protected AbstractRabbitMQMessageProducer(final boolean isLazyInit, final ProducerBuilder producerBuilder,
            final String stream) {
        this.producerBuilder = producerBuilder;
        this.stream = stream;
        if (!isLazyInit) {
            // In eager mode, build failures are thrown from the constructor.
            maybeInitializeProducer();
        } else {
            log.info("Enabled lazy initialization for producer - {}", stream);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * This implementation forces initialization of the producer if not already
     * initialized.
     * </p>
     */
    @Override
    public void start() {
        maybeInitializeProducer();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * This implementation is thread-safe and allows multiple close operations
     * without error. After the producer is closed, it sets the producer
     * reference to null to prevent further use.
     * </p>
     */
    @Override
    public void close() {
        lock.lock();
        try {
            // The null check makes repeated close() calls a no-op.
            if (producer != null) {
                producer.close();
                // Clearing the reference makes checkInitialized report the producer as closed.
                producer = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the underlying RabbitMQ producer instance.
     *
     * <p>
     * This method should only be called after ensuring the producer is initialized
     * (typically through {@link #checkInitialized()}). If called before
     * initialization, it will return null.
     * </p>
     *
     * @return the RabbitMQ producer instance, or null if not yet initialized
     */
    protected final Producer getProducer() {
        // This read is not under the lock. It returns null before initialization and after close.
        return producer;
    }

    /**
     * Gets the name of the RabbitMQ stream this producer sends messages to.
     *
     * @return the stream name
     */
    protected final String getStream() {
        return stream;
    }

    /**
     * Initializes the underlying RabbitMQ producer if not already initialized.
     *
     * <p>
     * This method is thread-safe and can be called multiple times without issues.
     * It uses a lock to ensure only one thread performs the initialization.
     * </p>
     */
    protected final void maybeInitializeProducer() {
        // Fast path without the lock once built. After close this returns early, so the nulled
        // builder is never used again.
        if (initialized.get()) {
            return;
        }
        lock.lock();
        try {
            // The check runs again under the lock, so only one thread builds when several race
            // past the fast path.
            if (producer == null) {
                producer = producerBuilder.build();
                // The builder is dropped after use, so each instance builds at most one producer.
                producerBuilder = null;
                initialized.set(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ensures the producer is initialized before use.
     *
     * <p>
     * This method is called before each message publishing operation to guarantee
     * that the producer is ready to send messages. If the producer has been closed,
     * this method will throw an exception.
     * </p>
     *
     * @throws WP2MessagingException if the producer has not been initialized or has
     *                               already been closed
     */
    protected final void checkInitialized() {
        // In lazy mode the first publish triggers the build here.
        maybeInitializeProducer();
        lock.lock();
        try {
            if (producer == null) {
                if (initialized.get()) {
                    // Producer was initialized and has since been closed
                    throw new WP2MessagingException("Producer is already closed");
                } else {
                    // Producer has not been initialized
                    throw new WP2MessagingException("Producer has not been initialized");
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
