/*
 * Builds ConfigEvent and EventServiceRequest messages through their descriptors as
 * DynamicMessages, then checks that each one parses back from its bytes equal to what was built.
 */
package io.confluent.telemetry.events.v1;

import io.confluent.shaded.com.google.protobuf.Descriptors.Descriptor;
import io.confluent.shaded.com.google.protobuf.DynamicMessage;
import io.confluent.telemetry.events.v0.EventServiceProto;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ConfigEventProtoTest {
  /**
   * Looks up a top-level message type in the ConfigEvent proto file by name; an unknown name gives
   * null.
   */
  private static Descriptor type(String name) {
    return ConfigEventProto.getDescriptor().findMessageTypeByName(name);
  }

  @Test
  public void configEventRoundTrips() throws Exception {
    Descriptor anyValue = type("AnyValue");
    // Config's data field takes nested DataEntry messages, each pairing a key with an AnyValue.
    Descriptor entry = type("Config").findNestedTypeByName("DataEntry");
    DynamicMessage value = DynamicMessage.newBuilder(anyValue)
        .setField(anyValue.findFieldByName("string_value"), "delete").build();
    DynamicMessage data = DynamicMessage.newBuilder(entry).setField(entry.findFieldByName("key"), "cleanup.policy")
        .setField(entry.findFieldByName("value"), value).build();
    DynamicMessage config = DynamicMessage.newBuilder(type("Config"))
        .addRepeatedField(type("Config").findFieldByName("data"), data).build();
    DynamicMessage event = DynamicMessage.newBuilder(type("ConfigEvent"))
        .setField(type("ConfigEvent").findFieldByName("config"), config).build();
    assertEquals(event, DynamicMessage.parseFrom(type("ConfigEvent"), event.toByteArray()));
  }

  @Test
  public void eventServiceRequestRoundTrips() throws Exception {
    Descriptor request = EventServiceProto.getDescriptor().findMessageTypeByName("EventServiceRequest");
    // The CloudEvent type is taken from the events field rather than looked up by name.
    Descriptor cloudEvent = request.findFieldByName("events").getMessageType();
    // Field names are the proto's snake_case names, such as spec_version.
    DynamicMessage event = DynamicMessage.newBuilder(cloudEvent).setField(cloudEvent.findFieldByName("id"), "e-1")
        .setField(cloudEvent.findFieldByName("source"), "crn://cluster").setField(cloudEvent.findFieldByName("spec_version"), "1.0")
        .setField(cloudEvent.findFieldByName("type"), "io.confluent.config").build();
    DynamicMessage message = DynamicMessage.newBuilder(request)
        .addRepeatedField(request.findFieldByName("events"), event).build();
    assertEquals(message, DynamicMessage.parseFrom(request, message.toByteArray()));
  }
}
