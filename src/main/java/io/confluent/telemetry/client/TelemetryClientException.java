package io.confluent.telemetry.client;

/**
 * A failure to build the client or to send a request.
 */
public class TelemetryClientException extends RuntimeException {

  /**
   * Unchecked, so it can pass through lambdas and Rx callbacks without a throws clause.
   */
  public TelemetryClientException(String message) {
    super(message);
  }

  public TelemetryClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
