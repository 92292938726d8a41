package io.confluent.security.trustservice.store.data;

/**
 * An identity pool, which trusts the tokens of one identity provider.
 */
public record IdentityPool(String id, String providerId) {
}
