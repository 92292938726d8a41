package io.confluent.kafka.clients.plugins.auth.jwt;

import java.io.Closeable;

import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * A JWS verification key resolver that can be closed. Closing does nothing unless the resolver
 * holds resources, so a plain resolver can be handed on as {@code resolver::resolveKey}.
 */
public interface CloseableVerificationKeyResolver extends VerificationKeyResolver, Closeable {

  /**
   * Left empty so that resolveKey is the only abstract method and a method reference fits.
   */
  @Override
  default void close() {
  }
}
