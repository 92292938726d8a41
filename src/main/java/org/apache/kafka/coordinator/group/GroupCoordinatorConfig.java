/*
 * Defines and reads two group coordinator settings: how many groups with the highest offset commit
 * rates to log, and how often to log them. The constructor parses the given properties against
 * CONFIG_DEF, and the getters return the typed values.
 */
package org.apache.kafka.coordinator.group;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * The group coordinator settings that the highest offset commit rate groups logger reads.
 */
public class GroupCoordinatorConfig extends AbstractConfig {
    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_CONFIG =
        "group.highest.offset.commit.rates.log.count";
    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG =
        "group.highest.offset.commit.rates.log.interval.ms";

    /**
     * Unset keys take these defaults: 10 groups every 60000 ms. A value that does not parse as an
     * INT or a LONG makes the constructor throw a ConfigException.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_CONFIG, ConfigDef.Type.INT, 10,
            ConfigDef.Importance.LOW, "The number of groups with the highest offset commit rates to log.")
        .define(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG, ConfigDef.Type.LONG, 60000L,
            ConfigDef.Importance.LOW, "The interval in milliseconds at which those groups are logged.");

    public GroupCoordinatorConfig(Map<?, ?> props) {
        super(CONFIG_DEF, props);
    }

    public int groupHighestOffsetCommitRatesLogCount() {
        return getInt(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_CONFIG);
    }

    public long groupHighestOffsetCommitRatesLogIntervalMs() {
        return getLong(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG);
    }
}
