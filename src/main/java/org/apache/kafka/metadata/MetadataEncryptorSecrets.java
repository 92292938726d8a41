/*
 * Wraps the JSON object encryptors_by_uuid, which maps string keys to MetadataEncryptorConfigEntry
 * values, for reading and writing with Jackson. The constructor turns a null map into an empty
 * one, wraps the input in an unmodifiable view, and rejects a null key or value, so code using
 * entries() can iterate without null checks.
 */
package org.apache.kafka.metadata;

import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Holds a map of secrets used for Metadata Encryption.
 */
public class MetadataEncryptorSecrets {

    /**
     * The map of secrets
     */
    private final Map<String, MetadataEncryptorConfigEntry> entries;

    @JsonCreator
    public MetadataEncryptorSecrets(
            @JsonProperty(value = "encryptors_by_uuid", required = true) Map<String, MetadataEncryptorConfigEntry> entries
    ) {
        // Collections.unmodifiableMap gives a read-only view, not a copy, so later changes made
        // through the caller's original map still show up here.
        this.entries = entries == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(entries);

        for (Map.Entry<String, MetadataEncryptorConfigEntry> entry : this.entries.entrySet()) {
            if (entry.getKey() == null) {
                throw new RuntimeException("Invalid null key in map.");
            }
            if (entry.getValue() == null) {
                throw new RuntimeException("Invalid null value for " + entry.getKey() + " in map.");
            }
        }
    }

    @JsonProperty("encryptors_by_uuid")
    public Map<String, MetadataEncryptorConfigEntry> entries() {
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetadataEncryptorSecrets that)) return false;
        // Equality depends only on the map contents, so two instances built from equal maps
        // compare equal.
        return Objects.equals(entries, that.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries);
    }
}
