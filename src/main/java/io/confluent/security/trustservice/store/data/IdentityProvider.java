package io.confluent.security.trustservice.store.data;

/**
 * An identity provider of an organization, with the endpoint that serves its JSON Web Key Set.
 */
public record IdentityProvider(String id, String orgId, String jwksEndpoint) {
}
