package org.apache.kafka.common.metadata;

/**
 * A change to an entry of a key-value stream, as read and written by its JSON converter.
 */
public class ConfluentKeyValueStreamChangeRecord {
    public short type;
    /**
     * A short, so partition numbers above 32767 do not fit.
     */
    public short partition;
    public long offset;
    public String entryKey;
    public String entryValue;
}
