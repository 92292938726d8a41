package org.apache.kafka.metadata.ingester;

import java.util.List;

import org.apache.kafka.common.utils.LogContext;

/**
 * What an ingestion worker reports to.
 */
public interface IngestionWorkerManager {
    LogContext logContext();

    /**
     * The epoch that the worker was created for and whose records it hands on.
     */
    long epoch();

    /**
     * Hands on records read by the worker.
     *
     * @return false when the worker should pause or stop reading
     */
    boolean handleRecords(List<IngesterRecord> records);

    void handleWorkerShutdownComplete(Throwable e);
}
