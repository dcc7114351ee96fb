/*
 * Starts all producers and consumers once the Spring application is ready, and closes every
 * messaging factory when startup fails or the context closes. On ApplicationReadyEvent, two
 * retrying tasks call the registries' startAll on one scheduler thread, and each task flips its
 * own flag on success. A third periodic task sets the initialized flag once both flags are true. A
 * failed or closed event first sets shutdownInitiated, which makes pending tasks cancel themselves
 * on their next run, and then closes the factories and shuts the scheduler down.
 */
package com.brisavio.itserr.messaging.client;

import com.brisavio.itserr.messaging.consumer.ConsumerRegistry;
import com.brisavio.itserr.messaging.producer.ProducerRegistry;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.lang.NonNull;

@Slf4j
public final class DefaultMessagingStartupShutdownHandler
        implements MessagingStartupShutdownHandler, ApplicationListener<ApplicationEvent> {

    private final Map<String, MessagingFactory> messagingFactoryMap;
    private final ProducerRegistry producerRegistry;
    private final ConsumerRegistry consumerRegistry;
    /**
     * A single thread runs the start retries and the readiness check, so these tasks never overlap
     * one another.
     */
    private final ScheduledExecutorService executorService;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set on failure or close and never reset; every scheduled task reads it to stop retrying or
     * polling.
     */
    private final AtomicBoolean shutdownInitiated = new AtomicBoolean(false);

    public DefaultMessagingStartupShutdownHandler(final Map<String, MessagingFactory> messagingFactoryMap,
                                                  final ProducerRegistry producerRegistry,
                                                  final ConsumerRegistry consumerRegistry) {
        this.messagingFactoryMap = messagingFactoryMap;
        this.producerRegistry = producerRegistry;
        this.consumerRegistry = consumerRegistry;
        this.executorService = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    @Override
    public void onApplicationEvent(@NonNull final ApplicationEvent event) {
        if (event instanceof ApplicationReadyEvent) {
            log.info("Starting producers and consumers on application event - {}", event.getClass().getName());
            // Each start operation first runs after 1 second. On failure it retries 5 seconds
            // after the previous attempt ends, and the returned flag turns true only after a run
            // that does not throw.
            AtomicBoolean producersStarted = scheduleOperation(
                    "start all producers",
                    producerRegistry::startAll,
                    1,
                    5,
                    TimeUnit.SECONDS
            );
            AtomicBoolean consumersStarted = scheduleOperation(
                    "start all consumers",
                    consumerRegistry::startAll,
                    1,
                    5,
                    TimeUnit.SECONDS
            );
            // The future is stored in a reference so the polling task, which runs every 5 seconds
            // after a 5 second delay, can cancel itself once it sees the stored value.
            AtomicReference<ScheduledFuture<?>> checkAllStartedRef = new AtomicReference<>(null);
            checkAllStartedRef.set(executorService.scheduleAtFixedRate(
                    () -> {
                        if (shutdownInitiated.get() || (producersStarted.get() && consumersStarted.get())) {
                            ScheduledFuture<?> scheduledFuture = checkAllStartedRef.get();
                            log.info("Started all producers: {}, consumers: {} or shutdown initiated: {}", producersStarted.get(), consumersStarted.get(), shutdownInitiated.get());
                            // Shutdown alone ends the polling without marking the handler
                            // initialized.
                            if (producersStarted.get() && consumersStarted.get()) {
                                initialized.set(true);
                            }
                            if (scheduledFuture != null) {
                                scheduledFuture.cancel(false);
                                checkAllStartedRef.set(null);
                                log.debug("Closing the check all producers and consumers started future");
                            }
                        }
                    }, 5, 5, TimeUnit.SECONDS));
        }

        if (event instanceof ApplicationFailedEvent || event instanceof ContextClosedEvent) {
            shutdownInitiated.set(true);
            log.info("Closing messaging factories on application event - {}", event.getClass().getName());
            // A null map means there are no factories to close; a close that throws is logged and
            // the remaining factories and the executor are still closed.
            if (messagingFactoryMap != null) {
                for (Map.Entry<String, MessagingFactory> messagingFactoryEntry : messagingFactoryMap.entrySet()) {
                    try {
                        messagingFactoryEntry.getValue().close();
                    } catch (Exception e) {
                        log.error("Error closing messaging factory {}", messagingFactoryEntry.getKey(), e);
                    }
                }
            }

            log.info("Stopping scheduled executor on close");
            // Under the JDK scheduled executor's default policy, periodic tasks still queued are
            // cancelled on shutdown, while a run in progress may finish.
            executorService.shutdown();
        }
    }

    /**
     * Runs the action on the shared scheduler with a fixed delay until one run completes without
     * throwing, then cancels its own future. It returns a flag that becomes true on that success.
     * Once shutdown has begun, the next run cancels without calling the action.
     */
    private AtomicBoolean scheduleOperation(
            String operationMessage,
            Runnable runnable,
            long initialDelay,
            long delay,
            TimeUnit timeUnit) {
        AtomicBoolean operationCompleted = new AtomicBoolean(false);
        AtomicReference<ScheduledFuture<?>> startOperationFutureRef = new AtomicReference<>(null);

        startOperationFutureRef.set(executorService.scheduleWithFixedDelay(
                () -> {
                    // Looked up at run time because the future does not exist yet when the lambda
                    // is created.
                    ScheduledFuture<?> scheduledFuture = startOperationFutureRef.get();
                    if (!shutdownInitiated.get()) {
                        try {
                            runnable.run();
                            operationCompleted.set(true);
                            if (scheduledFuture != null) {
                                scheduledFuture.cancel(false);
                                startOperationFutureRef.set(null);
                            }
                        } catch (Exception e) {
                            // Only the exception message is logged and the task stays scheduled.
                            // With delay 5 and SECONDS, for example, the log reads "retrying in 5
                            // SECONDS".
                            log.error("Failed to {} (retrying in {} {}): {}",
                                    operationMessage, delay, timeUnit, e.getMessage());
                        }
                    } else if (scheduledFuture != null) {
                        scheduledFuture.cancel(false);
                        startOperationFutureRef.set(null);
                    }
                }, initialDelay, delay, timeUnit));

        return operationCompleted;
    }
}
