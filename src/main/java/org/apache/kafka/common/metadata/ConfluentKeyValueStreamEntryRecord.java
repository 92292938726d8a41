package org.apache.kafka.common.metadata;

/**
 * An entry of a key-value stream, as read and written by its JSON converter.
 */
public class ConfluentKeyValueStreamEntryRecord {
    /**
     * A short, so a type code above 32767 does not fit.
     */
    public short type;
    public String entryKey;
    public String entryValue;
}
