/*
 * Checks three EventUtils conversions of Event. toCloudEvent fills in a missing id and time and
 * carries the data, content type, schema, subject and extensions. toJson produces CloudEvents
 * JSON, and protoToBytes chooses JSON or binary by content type.
 */
package io.confluent.telemetry.events;

import io.cloudevents.CloudEvent;
import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.shaded.com.google.protobuf.Message;
import io.confluent.telemetry.api.events.Event;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EventUtilsTest {

  private static final URI SOURCE = URI.create("crn://cluster/lkc-1");
  private static final URI SCHEMA = URI.create("https://schemas.test/config");
  private static final byte[] DATA = "{\"a\":1}".getBytes(UTF_8);

  @Test
  void toCloudEventFillsIdAndTimeAndCarriesDataSchemaAndExtensions() {
    // Id and time are null here, so toCloudEvent must generate both.
    CloudEvent filled = EventUtils.toCloudEvent(new Event(SOURCE, "topic-a", "io.confluent.test", null, null,
        Optional.of(DATA), "application/json", Optional.of(SCHEMA), Map.of("tenant", "t1")));
    assertNotNull(filled.getId());
    assertNotNull(filled.getTime());
    assertArrayEquals(DATA, filled.getData().toBytes());
    assertEquals("application/json", filled.getDataContentType());
    assertEquals(SCHEMA, filled.getDataSchema());
    assertEquals("t1", filled.getExtension("tenant"));
    assertEquals("topic-a", filled.getSubject());

    OffsetDateTime time = OffsetDateTime.parse("2024-05-01T10:00:00Z");
    CloudEvent given = EventUtils.toCloudEvent(new Event(SOURCE, "topic-a", "io.confluent.test", "id-1", time,
        Optional.empty(), null, Optional.empty(), Map.of()));
    assertEquals("id-1", given.getId());
    assertEquals(time, given.getTime());
    assertNull(given.getData());
    // Data without a content type throws NullPointerException.
    assertThrows(NullPointerException.class, () -> EventUtils.toCloudEvent(new Event(SOURCE, "topic-a",
        "io.confluent.test", null, null, Optional.of(DATA), null, Optional.empty(), Map.of())));
  }

  @Test
  void toJsonWritesCloudEventsJson() throws Exception {
    JsonNode json = new ObjectMapper().readTree(EventUtils.toJson(new Event(SOURCE, "topic-a", "io.confluent.test",
        "id-1", null, Optional.of(DATA), "application/json", Optional.of(SCHEMA), Map.of("tenant", "t1"))));
    assertEquals("1.0", json.get("specversion").asText());
    assertEquals("id-1", json.get("id").asText());
    assertEquals(SOURCE.toString(), json.get("source").asText());
    assertEquals(SCHEMA.toString(), json.get("dataschema").asText());
    assertEquals("t1", json.get("tenant").asText());
    // With application/json, the data appears as a nested JSON object, so its field a reads back
    // as 1.
    assertEquals(1, json.get("data").get("a").asInt());
  }

  @Test
  void protoToBytesByContentType() {
    Message message = io.cloudevents.v1.proto.CloudEvent.newBuilder().setId("id-1").build();
    // The JSON form uses camelCase field names and includes fields left at their defaults, such as
    // the empty source, type and attributes.
    assertEquals("{\"id\":\"id-1\",\"source\":\"\",\"specVersion\":\"\",\"type\":\"\",\"attributes\":{}}",
        new String(EventUtils.protoToBytes(message, "application/json"), UTF_8));
    for (String type : List.of("application/protobuf", "application/x-protobuf")) {
      // Both protobuf content types give the message's binary encoding.
      assertArrayEquals(message.toByteArray(), EventUtils.protoToBytes(message, type));
    }
    // Any other content type is refused with a RuntimeException.
    assertThrows(RuntimeException.class, () -> EventUtils.protoToBytes(message, "text/plain"));
  }
}
