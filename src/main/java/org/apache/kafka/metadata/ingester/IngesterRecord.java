/*
 * One record read from a partition: the partition it came from, its offset and its raw value
 * bytes. The value array is stored and returned as the same reference, so changes made through it
 * show in the record.
 */
package org.apache.kafka.metadata.ingester;

import org.apache.kafka.common.TopicPartition;

/**
 * One record read from a partition: its partition, offset and value.
 */
public final class IngesterRecord {
    private final TopicPartition topicPartition;
    private final long offset;
    private final byte[] value;

    public IngesterRecord(TopicPartition topicPartition, long offset, byte[] value) {
        this.topicPartition = topicPartition;
        this.offset = offset;
        this.value = value;
    }

    public TopicPartition topicPartition() {
        return topicPartition;
    }

    public long offset() {
        return offset;
    }

    public byte[] value() {
        return value;
    }
}
