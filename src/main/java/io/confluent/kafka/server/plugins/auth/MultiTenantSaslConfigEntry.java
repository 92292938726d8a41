/*
 * Maps one JSON object of API-key data onto final fields through the @JsonCreator constructor,
 * whose annotated parameters give the snake_case JSON names. MultiTenantSaslSecrets holds these
 * entries by API key.
 */
package io.confluent.kafka.server.plugins.auth;

import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The secret of one API key and the user and logical cluster it belongs to, as read from JSON.
 */
public class MultiTenantSaslConfigEntry {

    public final String userId;
    public final String saslMechanism;
    public final String hashedSecret;
    public final String hashFunction;
    public final String logicalClusterId;
    public final String userResourceId;
    /**
     * Private unlike the other fields, so serviceAccount() is the only way to read it.
     */
    private final boolean serviceAccount;

    /**
     * A string property missing from the JSON comes in as null and a missing service_account as
     * false; nothing here rejects either.
     */
    @JsonCreator
    public MultiTenantSaslConfigEntry(
            @JsonProperty("user_id") String userId,
            @JsonProperty("sasl_mechanism") String saslMechanism,
            @JsonProperty("hashed_secret") String hashedSecret,
            @JsonProperty("hash_function") String hashFunction,
            @JsonProperty("logical_cluster_id") String logicalClusterId,
            @JsonProperty("user_resource_id") String userResourceId,
            @JsonProperty("service_account") boolean serviceAccount) {
        this.userId = userId;
        this.saslMechanism = saslMechanism;
        this.hashedSecret = hashedSecret;
        this.hashFunction = hashFunction;
        this.logicalClusterId = logicalClusterId;
        this.userResourceId = userResourceId;
        this.serviceAccount = serviceAccount;
    }

    /**
     * The annotated accessors name these three properties as in the JSON, so Jackson treats them
     * as the properties rather than plain methods.
     */
    @JsonProperty("service_account")
    public boolean serviceAccount() {
        return serviceAccount;
    }

    @JsonProperty("user_resource_id")
    public String userResourceId() {
        return userResourceId;
    }

    @JsonProperty("logical_cluster_id")
    public String logicalClusterId() {
        return logicalClusterId;
    }
}
