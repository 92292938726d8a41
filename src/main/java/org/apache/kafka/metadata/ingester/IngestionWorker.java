package org.apache.kafka.metadata.ingester;

/**
 * Reads records for one epoch and hands them to its IngestionWorkerManager.
 */
public interface IngestionWorker {
    /**
     * Starts shutting the worker down; it calls handleWorkerShutdownComplete when done.
     */
    void beginShutdown();
}
