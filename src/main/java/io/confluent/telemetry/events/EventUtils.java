/*
 * Converts telemetry events into CloudEvents v1 objects and serializes them as CloudEvents JSON
 * text, and encodes protobuf messages as payload bytes. toCloudEvent checks the required
 * attributes and fills a missing id or time with a random UUID or the current UTC time. It then
 * copies the optional data, schema and extensions. The Event overload of toJson chains that
 * conversion with the shared JSON format, while protoToBytes chooses JSON or binary protobuf
 * encoding by content type.
 */
package io.confluent.telemetry.events;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.cloudevents.core.data.BytesCloudEventData;
import io.cloudevents.core.format.EventFormat;
import io.cloudevents.core.provider.EventFormatProvider;
import io.confluent.shaded.com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.shaded.com.google.protobuf.Message;
import io.confluent.shaded.com.google.protobuf.util.JsonFormat;
import io.confluent.telemetry.api.events.Event;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

import static java.util.Objects.requireNonNull;

public class EventUtils {
  /**
   * Resolved once at class load and shared by every toJson call.
   */
  private static EventFormat jsonFormat = EventFormatProvider.getInstance()
      .resolveFormat("application/cloudevents+json");

  public  static CloudEvent toCloudEvent(Event e) {
    // Source, subject and type must be set; a null throws NullPointerException before anything is
    // built.
    requireNonNull(e.source());
    requireNonNull(e.subject());
    requireNonNull(e.type());

    CloudEventBuilder builder = CloudEventBuilder.v1()
        .withType(e.type())
        .withSource(e.source())
        .withSubject(e.subject());
    if (e.id() == null) {
      builder.withId(UUID.randomUUID().toString());
    } else {
      builder.withId(e.id());
    }
    if (e.time() == null) {
      builder.withTime(OffsetDateTime.now(ZoneOffset.UTC));
    } else {
      builder.withTime(e.time());
    }

    // Data is attached only when present, and then a content type is required.
    if (e.data().isPresent()) {
      requireNonNull(e.dataContentType());
      builder.withData(e.dataContentType(), BytesCloudEventData.wrap(e.data().get()));
    }

    if (e.dataSchema().isPresent()) {
      builder.withDataSchema(e.dataSchema().get());
    }

    // Each extension name is copied with its value.
    for (String ext : e.extensionNames()) {
      builder.withExtension(ext, e.extension(ext));
    }

    return builder.build();
  }

  public static String toJson(Event event) {
    return toJson(toCloudEvent(event));
  }

  public static String toJson(CloudEvent event) {
    return new String(jsonFormat.serialize(event), StandardCharsets.UTF_8);
  }

  public static byte [] protoToBytes(Message data, String dataContentType) {
    switch (dataContentType) {
      case "application/json":
        try {
          // Output has no whitespace but still prints fields without presence at their defaults,
          // so an unset int field appears as 0.
          return JsonFormat
              .printer()
              .omittingInsignificantWhitespace()
              .alwaysPrintFieldsWithNoPresence()
              .print(data).getBytes(StandardCharsets.UTF_8);
        } catch (InvalidProtocolBufferException e) {
          throw new RuntimeException(e);
        }
      case "application/protobuf":
      case "application/x-protobuf":
        return data.toByteArray();
      default:
        // Matching is exact and case-sensitive, and a null content type throws
        // NullPointerException at the switch.
        throw new RuntimeException("unknown datacontenttype " + dataContentType);
    }
  }
}
