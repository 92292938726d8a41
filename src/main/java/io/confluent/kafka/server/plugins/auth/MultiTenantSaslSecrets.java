/*
 * Wraps the "keys" object of the secrets JSON, a map from API key to its entry.
 */
package io.confluent.kafka.server.plugins.auth;

import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

/**
 * The SASL/PLAIN secrets of all API keys, as read from JSON.
 */
public class MultiTenantSaslSecrets {

    private final Map<String, MultiTenantSaslConfigEntry> entries;

    @JsonCreator
    public MultiTenantSaslSecrets(
            @JsonProperty(value = "keys", required = true) Map<String, MultiTenantSaslConfigEntry> entries
    ) {
        // A null map, as from "keys": null, becomes an empty map, so entries() never returns null;
        // otherwise callers get a read-only view of the map Jackson built.
        this.entries = entries == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(entries);
    }

    /**
     * The entries by API key.
     */
    @JsonProperty("keys")
    public Map<String, MultiTenantSaslConfigEntry> entries() {
        return entries;
    }
}
