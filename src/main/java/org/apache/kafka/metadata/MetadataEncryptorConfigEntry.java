/*
 * Holds one metadata encryptor entry that Jackson reads from and writes to JSON: a creation time,
 * a class name and a string of bytes. The @JsonCreator constructor rejects a missing or empty
 * value, so every built entry has all three fields set. The getters write the same property names
 * back out, and any unrecognized property is logged and dropped instead of failing the read.
 */
package org.apache.kafka.metadata;

import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonAnySetter;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.Objects;

public class MetadataEncryptorConfigEntry {

    private final Logger log = LoggerFactory.getLogger(MetadataEncryptorConfigEntry.class);

    final Date created;
    final String className;
    final String bytes;

    @JsonCreator
    public MetadataEncryptorConfigEntry(
            @JsonProperty(value = "created", required = true) Date created,
            @JsonProperty(value = "class_name", required = true) String className,
            @JsonProperty(value = "bytes", required = true) String bytes) {
        this.created = Objects.requireNonNull(created);
        // created only needs to be non-null, while className and bytes must also be non-empty; for
        // example, a class_name of "" throws IllegalArgumentException.
        this.className = ensureNonEmpty(className);
        this.bytes = ensureNonEmpty(bytes);
    }

    @JsonProperty("created")
    public Date getCreated() {
        return created;
    }

    @JsonProperty("class_name")
    public String getClassName() {
        return className;
    }

    @JsonProperty("bytes")
    public String getBytes() {
        return bytes;
    }

    /**
     * Jackson sends each JSON property that matches no constructor parameter here, so a document
     * with an extra field still parses; only the field's name is logged, never its value.
     */
    @JsonAnySetter
    public void unknownField(String name, Object value) {
        log.warn("Encountered unknown field {}, ignoring", name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetadataEncryptorConfigEntry that)) return false;
        // All three fields take part, so two entries with the same class name and bytes but
        // different creation times are not equal.
        return Objects.equals(created, that.created) && Objects.equals(className, that.className) && Objects.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(created, className, bytes);
    }

    private static String ensureNonEmpty(String value) {
        if (value == null || value.equals("")) {
            throw new IllegalArgumentException("value cannot be null");
        }
        return value;
    }
}
