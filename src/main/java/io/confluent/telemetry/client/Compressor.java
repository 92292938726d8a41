package io.confluent.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses a request body on its way to a stream.
 */
public interface Compressor {

  /**
   * Returns a stream that writes compressed data to the given one; closing it finishes the data.
   */
  OutputStream compress(OutputStream out) throws IOException;

  /**
   * The Content-Encoding header value, or null when the body is sent as it is.
   */
  String getHttpHeaderValue();
}
