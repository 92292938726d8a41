package org.apache.kafka.metadata.ingester;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Handles the records ingested in an epoch.
 */
public interface IngestionHandler {
    /**
     * @return a future completed once the records are handled
     */
    CompletableFuture<Void> handle(long epoch, List<IngesterRecord> records);
}
