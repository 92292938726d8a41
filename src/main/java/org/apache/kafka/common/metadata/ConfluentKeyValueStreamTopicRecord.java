package org.apache.kafka.common.metadata;

import java.util.List;

/**
 * The topic of a key-value stream with its partitions, as read and written by its JSON converter.
 */
public class ConfluentKeyValueStreamTopicRecord {
    public short type;
    /**
     * Null until the converter or a caller sets it.
     */
    public List<Partition> partitions;

    /**
     * A partition of the topic and its offset.
     */
    public static class Partition {
        public short id;
        /**
         * A long, unlike the short partition id.
         */
        public long offset;
    }
}
