package io.confluent.kafka.server.plugins.auth;

import io.confluent.kafka.multitenant.MultiTenantPrincipal;

import java.util.Optional;

import javax.security.sasl.SaslException;

import org.apache.kafka.common.errors.SaslAuthenticationException;

/**
 * Authenticates SASL credentials for a multi-tenant broker.
 */
public interface SaslAuthenticator {

    /**
     * Returns the principal for valid credentials; a failed login throws SaslAuthenticationException.
     */
    MultiTenantPrincipal authenticate(PlainSaslCredentials credentials) throws SaslException, SaslAuthenticationException;

    /**
     * Returns the logical cluster of the given API key, empty for an unknown key.
     */
    Optional<String> clusterId(String username) throws SaslException;
}
