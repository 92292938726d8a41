package org.apache.kafka.coordinator.group;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.server.util.KafkaScheduler;
import org.apache.kafka.server.util.Scheduler;

/**
 * The HighestOffsetCommitRateGroupsLogger class is responsible for logging the highest offset commit
 * rate groups periodically. It uses a scheduler to log the groups and a concurrent hash map to store
 * the offset commit counts for each group.
 */
public final class HighestOffsetCommitRateGroupsLogger implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(HighestOffsetCommitRateGroupsLogger.class);

    private final GroupCoordinatorConfig config;
    /**
     * A single daemon thread runs the periodic task, so the non-thread-safe heap is only touched
     * from that thread.
     */
    private final Scheduler scheduler = new KafkaScheduler(1, true,
        "highest-offset-commit-rate-group-logger-");
    private final Map<String, AtomicLong> offsetCommitCounts = new ConcurrentHashMap<>();
    /**
     * Ordered by rate with the smallest at the head, so the weakest of the current top entries can
     * be compared and evicted cheaply.
     */
    private final PriorityQueue<GroupIdAndRate> minHeap =
        new PriorityQueue<>((a, b) -> Double.compare(a.offsetCommitRate, b.offsetCommitRate));

    /**
     * Constructor to initialize the HighestOffsetCommitRateGroupsLogger with a configuration.
     *
     * @param config The configuration for the GroupCoordinatorConfig.
     */
    public HighestOffsetCommitRateGroupsLogger(GroupCoordinatorConfig config) {
        this.config = config;
        scheduler.startup();
        // The first run happens one interval after construction, so every run covers a full
        // interval of counts.
        scheduler.schedule(
            "log-highest-offset-commit-rates",
            () -> logHighestOffsetCommitRateGroups(config.groupHighestOffsetCommitRatesLogCount()),
            config.groupHighestOffsetCommitRatesLogIntervalMs(),
            config.groupHighestOffsetCommitRatesLogIntervalMs()
        );
    }

    @Override
    public void close() {
        try {
            scheduler.shutdown();
        } catch (InterruptedException e) {
            log.debug("HighestOffsetCommitRateGroupsLogger.shutdown(): interrupted waiting for scheduler to shut down.");
        }
    }

    /**
     * Records an offset commit for the given group. This counter is reset
     * when the highest offset commit rate groups are logged.
     *
     * @param groupId The group ID to record the offset commit for.
     */
    public void onOffsetCommit(String groupId) {
        // The increment runs inside the map's compute, so it cannot land on a counter that the
        // scheduler removes at the same time; commits may arrive on any thread.
        offsetCommitCounts.compute(groupId, (k, count) -> {
            AtomicLong counter = count == null ? new AtomicLong() : count;
            counter.incrementAndGet();
            return counter;
        });
    }

    /**
     * Records a transactional offset commit for the given group. This counter is reset
     * when the highest offset commit rate groups are logged.
     *
     * @param groupId The group ID to record the transactional offset commit for.
     */
    public void onTransactionalOffsetCommit(String groupId) {
        // This feeds the same counter as plain commits, so logged rates combine both kinds of
        // commit.
        offsetCommitCounts.compute(groupId, (k, count) -> {
            AtomicLong counter = count == null ? new AtomicLong() : count;
            counter.incrementAndGet();
            return counter;
        });
    }

    /**
     * Represents a group ID and its corresponding offset commit rate.
     */
    private static final class GroupIdAndRate {
        public final String groupId;
        public final double offsetCommitRate;

        public GroupIdAndRate(String groupId, double offsetCommitRate) {
            this.groupId = groupId;
            this.offsetCommitRate = offsetCommitRate;
        }
    }

    /**
     * Returns the highest offset commit rate groups. The offset commit count is reset
     * after each call to this method.
     *
     * @param limit The number of groups to return.
     * @return A list of group IDs and their offset commit rates.
     */
    private List<GroupIdAndRate> getHighestOffsetCommitRateGroups(int limit) {
        // Elapsed time in seconds over one logging interval
        final double elapsedTime = config.groupHighestOffsetCommitRatesLogIntervalMs() / 1000.0;
        // The rate uses the configured interval, not the measured time. For example, 300 commits
        // over a 60000 ms interval log as 5.00/s.
        offsetCommitCounts.forEach((groupId, offsetCommitCount) -> {
            // Read the offset commit count and reset the counter
            double offsetCommitRate = offsetCommitCount.getAndSet(0L) / elapsedTime;
            // Keep the group if its offset commit rate is greater than 0, otherwise remove it from the map
            if (offsetCommitRate > 0) {
                // Admit only if the heap has room or this rate beats the current minimum, so the
                // heap keeps the top "limit" rates. With limit 0 or less, peek() on an empty heap
                // returns null and this line throws.
                if (minHeap.size() < limit || offsetCommitRate > minHeap.peek().offsetCommitRate) {
                    minHeap.add(new GroupIdAndRate(groupId, offsetCommitRate));
                }
                // Adding past "limit" evicts the smallest rate, so the heap never holds more than
                // "limit" entries after this step.
                if (minHeap.size() > limit) {
                    minHeap.poll();
                }
            } else {
                // A group with no commits since the last run is dropped, so the map only holds
                // groups that were active in the previous interval. It is kept when a commit came in
                // after the read; a later commit recreates its counter through compute.
                offsetCommitCounts.computeIfPresent(groupId, (k, count) -> count.get() == 0 ? null : count);
            }
        });

        List<GroupIdAndRate> groups = new ArrayList<>(minHeap.size());
        // Polling a min-heap yields ascending rates, and it also leaves the shared heap empty for
        // the next run.
        while (!minHeap.isEmpty()) {
            groups.add(minHeap.poll());
        }
        return groups;
    }

    /**
     * Logs and returns a string representation of the highest offset commit rate groups.
     *
     * @param limit The number of groups to return.
     * @return A string representation of the highest offset commit rate groups.
     */
    public String logHighestOffsetCommitRateGroups(int limit) {
        List<GroupIdAndRate> groups = getHighestOffsetCommitRateGroups(limit);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("Top %d groups with highest offset commit rate:", groups.size()));
        // The list runs lowest to highest, so iterating backwards logs the highest rate first.
        for (int i = groups.size() - 1; i >= 0; i--) {
            GroupIdAndRate groupIdAndRate = groups.get(i);
            stringBuilder.append(String.format("\n  %8.2f/s %s", groupIdAndRate.offsetCommitRate, groupIdAndRate.groupId));
        }
        String logMessage = stringBuilder.toString();
        log.info(logMessage);
        return logMessage;
    }
}
