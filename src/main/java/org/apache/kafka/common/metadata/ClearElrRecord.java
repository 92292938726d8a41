package org.apache.kafka.common.metadata;

/**
 * The record that clears a topic's eligible leader replicas, as read and written by its JSON converter.
 */
public class ClearElrRecord {
    /**
     * Public and mutable so the JSON converter can set the field directly.
     */
    public String topicName;
}
