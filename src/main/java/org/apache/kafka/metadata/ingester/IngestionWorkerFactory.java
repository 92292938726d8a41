package org.apache.kafka.metadata.ingester;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;

/**
 * Creates the ingestion worker of an epoch, reading from the given offsets.
 */
public interface IngestionWorkerFactory {
    /**
     * The worker reports to manager, whose epoch it reads for.
     */
    IngestionWorker create(IngestionWorkerManager manager, Map<TopicPartition, Long> offsets);
}
