/*
 * Sends one EventServiceRequest, built from a single event, through TelemetryHttpClient to a
 * CollectorStub, then inspects what the stub recorded. The constructor turns the event into a
 * CloudEvent through EventUtils and the cloudevents protobuf format, then wraps it in a
 * DynamicMessage. builder sets the base url, no retry delay, a serializer that writes the message
 * bytes and a UTF-8 body decoder. submit builds a client, waits for one response and closes the
 * client, and the stub is closed after each test.
 */
package io.confluent.telemetry.client;

import io.cloudevents.protobuf.ProtobufFormat;
import io.cloudevents.v1.proto.CloudEvent;
import io.confluent.shaded.com.google.protobuf.Descriptors.Descriptor;
import io.confluent.shaded.com.google.protobuf.DynamicMessage;
import io.confluent.shaded.com.google.protobuf.Message;
import io.confluent.telemetry.api.events.Event;
import io.confluent.telemetry.client.CollectorStub.Received;
import io.confluent.telemetry.client.TelemetryHttpClient.Builder;
import io.confluent.telemetry.events.EventUtils;
import io.confluent.telemetry.events.v0.EventServiceProto;

import java.io.IOException;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelemetryHttpClientTest {

  private final CollectorStub collector = new CollectorStub();
  private final Message payload;

  TelemetryHttpClientTest() throws IOException {
    Event event = new Event(URI.create("crn://cluster/lkc-1"), "topic-a", "io.confluent.test.config",
        null, null, Optional.of("{\"a\":1}".getBytes(UTF_8)), "application/json", Optional.empty(), Map.of());
    Descriptor request = EventServiceProto.getDescriptor().findMessageTypeByName("EventServiceRequest");
    // Serializing with ProtobufFormat and parsing the bytes gives the proto CloudEvent type that
    // the request's events field holds.
    CloudEvent cloudEvent = CloudEvent.parseFrom(new ProtobufFormat().serialize(EventUtils.toCloudEvent(event)));
    payload = DynamicMessage.newBuilder(request)
        .addRepeatedField(request.findFieldByName("events"), cloudEvent).build();
  }

  @AfterEach
  void stop() {
    collector.close();
  }

  private Builder<Message, String> builder() {
    return new Builder<Message, String>()
        .setBaseUrl(collector.baseUrl())
        .setRetryDelay(0)
        .setRequestSerializer((out, message) -> message.writeTo(out))
        .setResponseDeserializer(body -> UTF_8.decode(body).toString());
  }

  private String submit(Builder<Message, String> builder) throws IOException {
    try (TelemetryHttpClient<Message, String> client = builder.build()) {
      // blockingGet waits for the response, so the client is closed only after the response
      // arrives.
      return client.submit(payload).blockingGet().getBody();
    }
  }

  @Test
  void submitsCompressedPayloadWithHeadersAndReadsResponse() throws IOException {
    collector.answer("accepted".getBytes(UTF_8));
    // Indexed by ordinal: the first algorithm sends no Content-Encoding and the next two send gzip
    // and zstd. The loop therefore relies on CompressionAlgorithm having exactly these three
    // values in this order.
    String[] encodings = {null, "gzip", "zstd"};
    for (CompressionAlgorithm compression : CompressionAlgorithm.values()) {
      assertEquals("accepted", submit(builder().setCompression(compression).setUserAgent("agent/1.0")
          .setCredentialsSupplier(() -> new Credentials("user", "secret"))
          .setMaxConnections(2).setRateLimitPerSecond(50)));
      // Each pass submits once, so recorded request n belongs to the algorithm with ordinal n.
      Received got = collector.received().get(compression.ordinal());
      // The recorded body must equal the uncompressed payload bytes for every algorithm.
      assertArrayEquals(payload.toByteArray(), got.body());
      assertEquals(encodings[compression.ordinal()], got.headers().getFirst("Content-Encoding"));
      assertEquals("application/x-protobuf", got.headers().getFirst("Content-Type"));
      assertEquals("agent/1.0", got.headers().getFirst("User-Agent"));
      assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(UTF_8)),
          got.headers().getFirst("Authorization"));
    }
  }

  @Test
  void sendsThroughProxyWithItsCredentials() throws IOException {
    try (CollectorStub target = new CollectorStub()) {
      // The collector stub acts as the proxy: the request reaches the stub rather than the target
      // and carries the proxy credentials.
      submit(builder().setBaseUrl(target.baseUrl()).setProxyConfigSupplier(() ->
          new ProxyConfig(collector.baseUrl(), new Credentials("proxy", "pw"))));
      assertTrue(target.received().isEmpty());
      assertEquals("Basic " + Base64.getEncoder().encodeToString("proxy:pw".getBytes(UTF_8)),
          collector.received().get(0).headers().getFirst("Proxy-Authorization"));
    }
  }

  @Test
  void retriesFailedAttemptsUpToMaxAttempts() throws IOException {
    // One 500 answer comes before the success, and two recorded requests show exactly one retry.
    collector.answer("accepted".getBytes(UTF_8), 500);
    assertEquals("accepted", submit(builder()));
    assertEquals(2, collector.received().size());

    // With two 500 answers and two attempts allowed, the client gives up, and the stub now holds 2
    // + 2 = 4 requests.
    collector.answer(new byte[0], 500, 500);
    TelemetryClientException e =
        assertThrows(TelemetryClientException.class, () -> submit(builder().setMaxAttempts(2)));
    assertTrue(e.getMessage().contains("after 2 attempt(s)"), e.getMessage());
    assertEquals(4, collector.received().size());
  }

  @Test
  void refusesBadSerializerUserAgentAndRateLimit() {
    // A serializer that throws fails the submit before anything is sent.
    assertThrows(TelemetryClientException.class, () -> submit(builder()
        .setRequestSerializer((out, message) -> {
          throw new IOException("cannot serialize");
        })));
    assertTrue(collector.received().isEmpty());
    assertThrows(IllegalArgumentException.class, () -> builder().setUserAgent(" "));
    // A rate limit of 10 per second is refused when building, whereas 50 with two connections is
    // accepted above.
    assertThrows(TelemetryClientException.class, () -> builder().setRateLimitPerSecond(10).build());
  }
}
