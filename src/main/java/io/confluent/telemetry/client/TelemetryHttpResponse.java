/*
 * Pairs a raw HTTP response with its body already deserialized as type S; both are fixed at
 * construction.
 */
package io.confluent.telemetry.client;

import io.confluent.shaded.org.asynchttpclient.Response;

/**
 * A successful HTTP response with its deserialized body.
 */
public class TelemetryHttpResponse<S> {

  private final Response response;
  private final S body;

  public TelemetryHttpResponse(Response response, S body) {
    this.response = response;
    this.body = body;
  }

  public Response getResponse() {
    return response;
  }

  public S getBody() {
    return body;
  }
}
