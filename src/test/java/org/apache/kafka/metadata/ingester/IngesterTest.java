/*
 * Checks how the Ingester runs one worker per epoch. The worker factory records each epoch's
 * manager, and a started worker reports its shutdown complete from another thread 200 ms later.
 * The handler records each record as epoch:offset and returns a future that the test completes.
 * The tests cover back-pressure at three outstanding records, refusal of records from a superseded
 * epoch, and close waiting for the workers.
 */
package org.apache.kafka.metadata.ingester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.LongStream;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

class IngesterTest {
    private static final TopicPartition TP = new TopicPartition("t", 0);
    private final Map<Long, IngestionWorkerManager> managers = new ConcurrentHashMap<>();
    private final List<Long> begun = new CopyOnWriteArrayList<>();
    private final Set<Long> done = ConcurrentHashMap.newKeySet();
    private final List<String> handled = new CopyOnWriteArrayList<>();
    /**
     * This future is shared by every handler call, so handled records stay outstanding until the
     * test completes it.
     */
    private final CompletableFuture<Void> pending = new CompletableFuture<>();
    private final Ingester ingester = new Ingester.Builder()
        .setWorkerFactory((manager, offsets) -> {
            managers.put(manager.epoch(), manager);
            return () -> {
                begun.add(manager.epoch());
                new Thread(() -> {
                    // Shutdown is reported only after this 200 ms pause, so close has to actually
                    // wait for it.
                    LockSupport.parkNanos(200_000_000L);
                    done.add(manager.epoch());
                    manager.handleWorkerShutdownComplete(null);
                }).start();
            };
        })
        .setHandler((epoch, records) -> {
            records.forEach(r -> handled.add(epoch + ":" + r.offset()));
            return pending;
        })
        .setMaxOutstandingRecords(3)
        .build();

    /**
     * Wraps each offset in an empty-payload record on TP and returns what that epoch's manager
     * answers.
     */
    private boolean send(long epoch, long... offsets) {
        return managers.get(epoch).handleRecords(
            LongStream.of(offsets).mapToObj(o -> new IngesterRecord(TP, o, new byte[0])).toList());
    }

    @Test
    void passesRecordsOfTheCurrentEpochToTheHandler() {
        ingester.start(1, Map.of(TP, 0L));
        assertTrue(send(1, 0, 1));
        // Record 2 still reaches the handler, as the list below shows, but it brings the
        // outstanding count to three, so the manager answers false.
        assertFalse(send(1, 2));
        pending.complete(null);
        // Once the shared future completes, the earlier records no longer count as outstanding and
        // the next batch is accepted.
        assertTrue(send(1, 3));
        ingester.start(2, Map.of(TP, 4L));
        // When start(2) returns, only the epoch-1 worker has begun.
        assertEquals(List.of(1L), begun);
        // Epoch 1 is superseded, so its record is refused and never reaches the handler.
        assertFalse(send(1, 4));
        assertTrue(send(2, 4));
        assertEquals(List.of("1:0", "1:1", "1:2", "1:3", "2:4"), handled);
    }

    @Test
    void closeWaitsForWorkersAndRefusesLaterStarts() {
        ingester.start(1, Map.of());
        ingester.start(2, Map.of());
        // Starting epoch 2 a second time fails.
        assertThrows(RuntimeException.class, () -> ingester.start(2, Map.of()));
        // close finishes within five seconds, and only after both workers have reported shutdown.
        assertTimeoutPreemptively(Duration.ofSeconds(5), ingester::close);
        assertEquals(Set.of(1L, 2L), done);
        // After close, no further epoch can be started.
        assertThrows(RuntimeException.class, () -> ingester.start(3, Map.of()));
    }
}
