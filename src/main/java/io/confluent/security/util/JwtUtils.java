package io.confluent.security.util;

import java.util.stream.Collectors;

import org.jose4j.jwt.consumer.ErrorCodeValidator;
import org.jose4j.jwt.consumer.InvalidJwtException;

/**
 * Helpers for JWT processing.
 */
public final class JwtUtils {

  private JwtUtils() {
  }

  /**
   * The message of a failed JWT check: for an {@link InvalidJwtException}, the messages of its
   * error details; otherwise the exception's own message.
   */
  public static String errorMessage(Exception e) {
    // Null or empty error details fall through to the exception's own message, which may itself be
    // null.
    if (e instanceof InvalidJwtException invalid && invalid.getErrorDetails() != null
        && !invalid.getErrorDetails().isEmpty()) {
      // For example, two details "a" and "b" give "a; b".
      return invalid.getErrorDetails().stream()
          .map(ErrorCodeValidator.Error::getErrorMessage)
          .collect(Collectors.joining("; "));
    }
    return e.getMessage();
  }
}
