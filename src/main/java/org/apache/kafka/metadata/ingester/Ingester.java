/*
 * Keeps at most one current ingestion worker, tied to an epoch, and passes each batch of records
 * it reads to the handler. start() asks the previous worker to shut down, creates a new one
 * through the factory with its own WorkerManager, and makes that manager current. Records arriving
 * through a manager that is no longer current are dropped. Each WorkerManager counts records whose
 * handler futures have not completed, and handleRecords reports whether that count is under the
 * limit. Stopped workers stay in unclosedWorkers until they report completion, and close() waits
 * for that map to empty.
 */
package org.apache.kafka.metadata.ingester;

import io.confluent.shaded.org.slf4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.LogContext;

/**
 * Runs one ingestion worker per epoch and passes the records it reads on to the handler.
 */
public final class Ingester implements AutoCloseable {

    /**
     * Collects settings for an Ingester; the worker factory and handler must be set, while the log
     * context and the outstanding-record limit (1000) have defaults.
     */
    public static class Builder {
        private LogContext logContext;
        private IngestionWorkerFactory workerFactory;
        private IngestionHandler handler;
        private int maxOutstandingRecords;

        public Builder() {
            logContext = null;
            workerFactory = null;
            handler = null;
            maxOutstandingRecords = 1000;
        }

        public Builder setLogContext(LogContext logContext) {
            this.logContext = logContext;
            return this;
        }

        public Builder setWorkerFactory(IngestionWorkerFactory workerFactory) {
            this.workerFactory = workerFactory;
            return this;
        }

        public Builder setHandler(IngestionHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setMaxOutstandingRecords(int maxOutstandingRecords) {
            this.maxOutstandingRecords = maxOutstandingRecords;
            return this;
        }

        /**
         * A missing log context is filled in with a default prefix, but a missing factory or
         * handler throws RuntimeException.
         */
        public Ingester build() {
            if (logContext == null) {
                this.logContext = new LogContext("[Ingester] ");
            }
            if (workerFactory == null) {
                throw new RuntimeException("You must set the IngestionWorkerFactory.");
            }
            if (handler == null) {
                throw new RuntimeException("You must set the IngestionHandler.");
            }
            return new Ingester(logContext,
                workerFactory,
                handler,
                maxOutstandingRecords);
        }
    }

    static String offsetsToString(Map<TopicPartition, Long> offsets) {
        // Sorts by topic name, then partition number, so the log line does not depend on map
        // iteration order; for example, {b-0: 5, a-1: 7, a-0: 3} prints as [a-0: 3, a-1: 7, b-0:
        // 5].
        TreeMap<TopicPartition, Long> sortedOffsets = new TreeMap<>((a, b) -> {
            int result = a.topic().compareTo(b.topic());
            if (result != 0) return result;
            return Integer.compare(a.partition(), b.partition());
        });
        sortedOffsets.putAll(offsets);
        StringBuilder bld = new StringBuilder("[");
        String prefix = "";
        for (Map.Entry<TopicPartition, Long> entry : sortedOffsets.entrySet()) {
            bld.append(prefix);
            prefix = ", ";
            bld.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        bld.append("]");
        return bld.toString();
    }

    static Collection<String> findUniqueTopicNames(Collection<TopicPartition> partitions) {
        // The set drops repeated topics; its iteration order is not defined.
        Set<String> topicNames = new HashSet<>();
        partitions.forEach(partition -> topicNames.add(partition.topic()));
        return topicNames;
    }

    /**
     * Handed to one worker as its link back to the ingester; whether it is current is decided by
     * identity against the volatile workerManager field, not by its epoch.
     */
    class WorkerManager implements IngestionWorkerManager {
        final long epoch;
        final AtomicInteger outstandingRecords;

        WorkerManager(long epoch) {
            this.epoch = epoch;
            this.outstandingRecords = new AtomicInteger(0);
        }

        @Override
        public LogContext logContext() {
            return logContext;
        }

        @Override
        public long epoch() {
            return epoch;
        }

        @Override
        public boolean handleRecords(List<IngesterRecord> records) {
            // A stale manager returns false without calling the handler, so the batch is
            // discarded.
            if (!isCurrentWorker()) {
                log.debug("Ignoring {} records from previous epoch {}.", records.size(), epoch);
                return false;
            }
            CompletableFuture<Void> future = handler.handle(epoch, records);
            // The constructor raises the count before whenComplete attaches it, so the decrement
            // never comes before the increment, even when the future is already done.
            future.whenComplete(new IngestionCompletionHandler(this, records.size()));
            // With a limit of 1000 and 900 outstanding, a batch of 200 is still handed on, but
            // this returns false (1100) unless the future has already completed.
            return outstandingRecords.get() < maxOutstandingRecords;
        }

        @Override
        public void handleWorkerShutdownComplete(Throwable e) {
            Ingester.this.handleWorkerShutdownComplete(this);
        }

        private boolean isCurrentWorker() {
            return Ingester.this.isCurrentWorker(this);
        }
    }

    static class IngestionCompletionHandler implements BiConsumer<Void, Throwable> {
        private final WorkerManager workerManager;
        private final int numRecords;

        IngestionCompletionHandler(WorkerManager workerManager, int numRecords) {
            this.workerManager = workerManager;
            this.numRecords = numRecords;
            workerManager.outstandingRecords.getAndAdd(numRecords);
        }

        @Override
        public void accept(Void v, Throwable t) {
            // This runs on success and on failure alike, so a failed handle still releases its
            // records from the count.
            workerManager.outstandingRecords.getAndAdd(-numRecords);
        }
    }

    private boolean isCurrentWorker(WorkerManager state) {
        // workerManager is volatile, so no lock is needed here.
        return workerManager == state;
    }

    private synchronized void handleWorkerShutdownComplete(WorkerManager state) {
        // Removes the worker of this epoch, then wakes close() when it is waiting.
        unclosedWorkers.remove(state.epoch);
        this.notifyAll();
    }

    private final LogContext logContext;

    private final Logger log;

    private final IngestionWorkerFactory workerFactory;

    /**
     * The handler to run once records are ingested.
     */
    private final IngestionHandler handler;

    private final int maxOutstandingRecords;

    /**
     * Holds started workers keyed by epoch until they report shutdown completion; it is only
     * touched under this object's monitor.
     */
    private final Map<Long, IngestionWorker> unclosedWorkers;

    private boolean closed;

    /**
     * Read without a lock from worker threads through isCurrentWorker, and written only under the
     * monitor; it is null before the first start and once a shutdown begins.
     */
    private volatile WorkerManager workerManager;

    private Ingester(LogContext logContext,
                     IngestionWorkerFactory workerFactory,
                     IngestionHandler handler,
                     int maxOutstandingRecords) {
        this.logContext = logContext;
        this.log = logContext.logger(Ingester.class);
        this.workerFactory = workerFactory;
        this.handler = handler;
        this.maxOutstandingRecords = maxOutstandingRecords;
        synchronized (this) {
            this.unclosedWorkers = new HashMap<>();
            this.closed = false;
            this.workerManager = null;
        }
    }

    @Override
    public synchronized void close() throws InterruptedException {
        // A second close returns at once instead of waiting again.
        if (closed) return;
        closed = true;
        maybeBeginWorkerShutdown("we are closing the ingester");
        while (!unclosedWorkers.isEmpty()) {
            // wait releases the monitor so handleWorkerShutdownComplete can remove entries and
            // notify; the 500 ms timeout rechecks the map even if no notify arrives.
            this.wait(500L);
        }
    }

    public synchronized void start(long epoch, Map<TopicPartition, Long> offsets) {
        if (closed) {
            throw new RuntimeException("Cannot start a new ingestion epoch, because the ingester is closed.");
        }
        // Only a repeat of the current epoch is rejected; a lower epoch number is accepted.
        if (workerManager != null && workerManager.epoch == epoch) {
            throw new RuntimeException("Cannot start a new epoch " + epoch + " because that is the " +
                "same as the current epoch.");
        }
        maybeBeginWorkerShutdown("we are starting epoch " + epoch);
        WorkerManager newWorkerManager = new WorkerManager(epoch);
        IngestionWorker worker = workerFactory.create(newWorkerManager, offsets);
        unclosedWorkers.put(epoch, worker);
        // The manager becomes current only after the factory returns, so if create throws, no
        // worker is current and nothing new is recorded.
        workerManager = newWorkerManager;
        log.info("Started ingestion worker at epoch {} with offsets {}",
            epoch, offsetsToString(offsets));
    }

    /**
     * Begin shutting down the current worker, if necessary.
     */
    private synchronized void maybeBeginWorkerShutdown(String reason) {
        if (workerManager != null) {
            IngestionWorker worker = unclosedWorkers.get(workerManager.epoch);
            if (worker != null) {
                log.info("Stopping ingestion worker at epoch {} because {}.",
                    workerManager.epoch, reason);
                worker.beginShutdown();
            } else {
                log.info("Found no ingestion worker to stop at epoch {} because {}.",
                    workerManager.epoch, reason);
            }
            // Clearing the manager makes handleRecords drop any further batches from the stopping
            // worker while it drains.
            workerManager = null;
        } else {
            log.debug("No need to stop because {}. There is no current ingestion worker.",
                reason);
        }
    }
}
