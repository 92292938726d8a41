/*
 * Checks that the logger counts plain and transactional offset commits per group, divides the
 * counts by the configured interval to get a rate, and lists the highest groups first. It also
 * checks that counting starts again from zero after each log.
 */
package org.apache.kafka.coordinator.group;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HighestOffsetCommitRateGroupsLoggerTest {
    @Test
    void logsTheTopGroupsByRateHighestFirst() {
        try (HighestOffsetCommitRateGroupsLogger logger = new HighestOffsetCommitRateGroupsLogger(new GroupCoordinatorConfig(
                Map.of(GroupCoordinatorConfig.GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG, "2000")))) {
            // Each pass adds two commits to b and one to c, so b ends with 8 and c with 4 plus the
            // one below, while a gets 3 and d gets 1.
            for (int i = 0; i < 4; i++) {
                logger.onOffsetCommit("b");
                logger.onTransactionalOffsetCommit("b");
                logger.onOffsetCommit("c");
                logger.onOffsetCommit(i < 3 ? "a" : "d");
            }
            logger.onOffsetCommit("c");
            // With a 2000 ms interval, b gives 8 / 2 = 4.00/s and c gives 5 / 2 = 2.50/s, so a and
            // d fall outside the top 2.
            assertEquals("Top 2 groups with highest offset commit rate:\n      4.00/s b\n      2.50/s c",
                logger.logHighestOffsetCommitRateGroups(2));
            assertEquals("Top 0 groups with highest offset commit rate:", logger.logHighestOffsetCommitRateGroups(2));
        }
    }
}
