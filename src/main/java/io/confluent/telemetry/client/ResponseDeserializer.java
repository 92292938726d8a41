package io.confluent.telemetry.client;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads a response message from the response body.
 */
public interface ResponseDeserializer<S> {

  /**
   * Relative reads from body move its position forward.
   */
  S deserialize(ByteBuffer body) throws IOException;
}
