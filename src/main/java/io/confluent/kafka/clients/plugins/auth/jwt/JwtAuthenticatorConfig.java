package io.confluent.kafka.clients.plugins.auth.jwt;

import java.util.List;

/**
 * The settings of one JWT issuer that a {@link JwtAuthenticator} verifies tokens for.
 */
public interface JwtAuthenticatorConfig {

  /**
   * Expected {@code iss} of the tokens.
   */
  String issuer();

  /**
   * Provides the JWS verification key.
   */
  CloseableVerificationKeyResolver verificationKeyResolver();

  /**
   * Accepted {@code aud} values; null or empty leaves {@code aud} unchecked.
   */
  List<String> audience();

  /**
   * In JwtIssuer this is read from "audience_required" and is false when absent.
   */
  boolean audienceRequired();
}
