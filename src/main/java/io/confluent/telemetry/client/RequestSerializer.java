package io.confluent.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request message to the (compressing) request body stream.
 */
public interface RequestSerializer<T> {

  /**
   * out may be a compressing stream, so it need not carry raw bytes.
   */
  void serialize(OutputStream out, T message) throws IOException;
}
