/*
 * Holds the schema for the io.confluent.telemetry.events.v1 config event messages and exposes it
 * as a protobuf FileDescriptor. On class load, it first checks that the protobuf runtime can run
 * this code. It then rebuilds the descriptor from its serialized form and looks up the descriptor
 * of each message type, ConfigEvent through KeyValue. It pairs each one with a FieldAccessorTable.
 * The message classes of this package read these package-private fields for reflection, so all of
 * the static setup must finish before any of those classes is used.
 */
package io.confluent.telemetry.events.v1;

import io.confluent.shaded.com.google.protobuf.Descriptors.Descriptor;
import io.confluent.shaded.com.google.protobuf.Descriptors.FileDescriptor;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistry;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistryLite;
import io.confluent.shaded.com.google.protobuf.GeneratedMessage;
import io.confluent.shaded.com.google.protobuf.RuntimeVersion;

/**
 * A static holder class: it carries no instance state, and every member is either static or
 * private.
 */
public final class ConfigEventProto {
  /**
   * Private so that nobody can create an instance of this holder.
   */
  private ConfigEventProto() {}

  static {
    // Runs before the descriptor block further down, so an incompatible protobuf runtime makes
    // class initialization fail before any descriptor is built.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 31,
        /* patch= */ 1,
        /* suffix= */ "",
        ConfigEventProto.class.getName());
  }

  /**
   * This schema declares no extensions, so registering them leaves the registry unchanged.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry
  ) {
  }

  /**
   * Casts to the lite type so that the call reaches the overload above, which does the work for
   * both registry kinds.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of ConfigEvent, assigned once in the static block below; each descriptor here has a
   * FieldAccessorTable paired with it.
   */
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_ConfigEvent_descriptor;
  /**
   * Maps the fields of ConfigEvent to accessor methods found by reflection, using the camel-case
   * names given when it is built below.
   */
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_ConfigEvent_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_Config_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_Config_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_Config_DataEntry_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_Config_DataEntry_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_ConfigResource_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_ConfigResource_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_AnyValue_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_AnyValue_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_ArrayValue_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_ArrayValue_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_KeyValueList_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_KeyValueList_fieldAccessorTable;
  static final Descriptor
    internal_static_io_confluent_telemetry_events_v1_KeyValue_descriptor;
  static final
    GeneratedMessage.FieldAccessorTable
      internal_static_io_confluent_telemetry_events_v1_KeyValue_fieldAccessorTable;

  /**
   * Returns the descriptor built in the static block; anything run during class initialization
   * before that block would see null.
   */
  public static FileDescriptor getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because the static block assigns it, but after class initialization nothing
   * reassigns it.
   */
  private static  FileDescriptor
      descriptor;
  static {
    // The serialized form of the schema, split into string literals; the chunks are joined before
    // parsing, so where a line is split does not matter.
    String[] descriptorData = {
      "\n\031config/config_event.proto\022 io.confluen" +
      "t.telemetry.events.v1\"\213\001\n\013ConfigEvent\022B\n" +
      "\010resource\030\001 \001(\01320.io.confluent.telemetr" +
      "y.events.v1.ConfigResource\0228\n\006config\030\002 \001" +
      "(\0132(.io.confluent.telemetry.events.v1.Co" +
      "nfig\"\243\001\n\006Config\022@\n\004data\030\001 \003(\01322.io.conf" +
      "luent.telemetry.events.v1.Config.DataEnt" +
      "ry\032W\n\tDataEntry\022\013\n\003key\030\001 \001(\t\0229\n\005value\030\002 " +
      "\001(\0132*.io.confluent.telemetry.events.v1.A" +
      "nyValue:\0028\001\"P\n\016ConfigResource\022>\n\nattribu" +
      "tes\030\001 \003(\0132*.io.confluent.telemetry.events" +
      ".v1.KeyValue\"\373\001\n\010AnyValue\022\026\n\014string_value" +
      "\030\001 \001(\tH\000\022\024\n\nbool_value\030\002 \001(\010H\000\022\023\n\tint_val" +
      "ue\030\003 \001(\003H\000\022\026\n\014double_value\030\004 \001(\001H\000\022C\n\013arr" +
      "ay_value\030\005 \001(\0132,.io.confluent.telemetry." +
      "events.v1.ArrayValueH\000\022F\n\014kvlist_value\030\006" +
      " \001(\0132..io.confluent.telemetry.events.v1." +
      "KeyValueListH\000B\007\n\005value\"H\n\nArrayValue\022:\n" +
      "\006values\030\001 \003(\0132*.io.confluent.telemetry.e" +
      "vents.v1.AnyValue\"J\n\014KeyValueList\022:\n\006valu" +
      "es\030\001 \003(\0132*.io.confluent.telemetry.events" +
      ".v1.KeyValue\"R\n\010KeyValue\022\013\n\003key\030\001 \001(\t\0229\n" +
      "\005value\030\002 \001(\0132*.io.confluent.telemetry.ev" +
      "ents.v1.AnyValueB6\n io.confluent.telemetr" +
      "y.events.v1B\020ConfigEventProtoP\001b\006proto3"
    };
    // The empty array means the schema depends on no other proto file, so its messages refer only
    // to one another.
    descriptor = FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new FileDescriptor[] {
        });
    // The index follows the order in which the message types are declared in the serialized
    // schema, so 0 to 6 must keep that order or the descriptors will be wired to the wrong
    // messages.
    internal_static_io_confluent_telemetry_events_v1_ConfigEvent_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names must follow the descriptor's fields in order, with any oneof names after them; a
    // wrong name or a changed order breaks reflective access to the fields.
    internal_static_io_confluent_telemetry_events_v1_ConfigEvent_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_ConfigEvent_descriptor,
        new String[] { "Resource", "Config", });
    internal_static_io_confluent_telemetry_events_v1_Config_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_io_confluent_telemetry_events_v1_Config_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_Config_descriptor,
        new String[] { "Data", });
    // DataEntry is read from the nested types of Config rather than from the top level, so the
    // Config descriptor has to be assigned before this line.
    internal_static_io_confluent_telemetry_events_v1_Config_DataEntry_descriptor =
      internal_static_io_confluent_telemetry_events_v1_Config_descriptor.getNestedTypes().get(0);
    internal_static_io_confluent_telemetry_events_v1_Config_DataEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_Config_DataEntry_descriptor,
        new String[] { "Key", "Value", });
    internal_static_io_confluent_telemetry_events_v1_ConfigResource_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_io_confluent_telemetry_events_v1_ConfigResource_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_ConfigResource_descriptor,
        new String[] { "Attributes", });
    internal_static_io_confluent_telemetry_events_v1_AnyValue_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // The names list the fields in order and then a oneof, which is why "Value" comes last after
    // the field names.
    internal_static_io_confluent_telemetry_events_v1_AnyValue_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_AnyValue_descriptor,
        new String[] { "StringValue", "BoolValue", "IntValue", "DoubleValue", "ArrayValue", "KvlistValue", "Value", });
    internal_static_io_confluent_telemetry_events_v1_ArrayValue_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_io_confluent_telemetry_events_v1_ArrayValue_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_ArrayValue_descriptor,
        new String[] { "Values", });
    internal_static_io_confluent_telemetry_events_v1_KeyValueList_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_io_confluent_telemetry_events_v1_KeyValueList_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_KeyValueList_descriptor,
        new String[] { "Values", });
    internal_static_io_confluent_telemetry_events_v1_KeyValue_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_io_confluent_telemetry_events_v1_KeyValue_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_io_confluent_telemetry_events_v1_KeyValue_descriptor,
        new String[] { "Key", "Value", });
    // Runs last, after every message descriptor and accessor table has been set up, so that
    // feature resolution sees the whole schema before the descriptor is treated as immutable.
    descriptor.resolveAllFeaturesImmutable();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
