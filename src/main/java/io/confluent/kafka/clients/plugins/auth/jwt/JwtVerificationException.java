package io.confluent.kafka.clients.plugins.auth.jwt;

/**
 * Thrown when a JWT fails verification.
 */
public class JwtVerificationException extends Exception {

  /**
   * A checked exception, so every caller of login must handle a rejected token.
   */
  public JwtVerificationException(String message) {
    super(message);
  }
}
