/*
 * Maps each request body compression to a Compressor. The Compressor's compress wraps the body
 * stream in a GZIP or Zstandard encoder, or hands back the stream itself for NONE. Its header
 * value is null for NONE, so no Content-Encoding applies.
 */
package io.confluent.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import com.github.luben.zstd.ZstdOutputStream;

/**
 * The compressions a request body can be sent with.
 */
public enum CompressionAlgorithm {
  NONE(null),
  GZIP("gzip"),
  ZSTD("zstd");

  private final String httpHeaderValue;

  CompressionAlgorithm(String httpHeaderValue) {
    this.httpHeaderValue = httpHeaderValue;
  }

  public Compressor createCompressor() {
    return new Compressor() {
      @Override
      public OutputStream compress(OutputStream out) throws IOException {
        switch (CompressionAlgorithm.this) {
          case GZIP:
            return new GZIPOutputStream(out);
          case ZSTD:
            return new ZstdOutputStream(out);
          default:
            // Only NONE reaches this branch.
            return out;
        }
      }

      @Override
      public String getHttpHeaderValue() {
        return httpHeaderValue;
      }
    };
  }
}
