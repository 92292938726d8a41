package io.confluent.telemetry.events.v0;

import io.cloudevents.v1.proto.Spec;
import io.confluent.shaded.com.google.protobuf.Descriptors;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistry;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistryLite;
import io.confluent.shaded.com.google.protobuf.GeneratedMessage;
import io.confluent.shaded.com.google.protobuf.RuntimeVersion;

public final class EventServiceProto {

    static final io.confluent.shaded.com.google.protobuf.Descriptors.Descriptor
            internal_static_io_confluent_telemetry_events_v0_EventServiceRequest_descriptor;

    static final GeneratedMessage.FieldAccessorTable
            internal_static_io_confluent_telemetry_events_v0_EventServiceRequest_fieldAccessorTable;

    static final io.confluent.shaded.com.google.protobuf.Descriptors.Descriptor
            internal_static_io_confluent_telemetry_events_v0_EventServiceResponse_descriptor;

    static final GeneratedMessage.FieldAccessorTable
            internal_static_io_confluent_telemetry_events_v0_EventServiceResponse_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    private EventServiceProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 31, 1, "",
                EventServiceProto.class.getName());
        // Serialized file descriptor of collector/service.proto
        String[] descriptorData = {"\n\u0017collector/service.proto\u0012 io.confluent.telemetry.events.v0\u001a\nspec.proto\"\u0080\u0001\n\u0013EventServiceRequest\u0012-\n\u0006events\u0018\u0001 \u0003(\u000b2\u001d.io.cloudevents.v1.CloudEvent\u0012:\n\u0007version\u0018\u0002 \u0001(\u000e2).io.confluent.telemetry.events.v0.Version\"\u0016\n\u0014EventServiceResponse*\u0011\n\u0007Version\u0012\u0006\n\u0002V0\u0010\0B7\n io.confluent.telemetry.events.v0B\u0011EventServiceProtoP\u0001b\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        Spec.getDescriptor(),});
        internal_static_io_confluent_telemetry_events_v0_EventServiceRequest_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
        internal_static_io_confluent_telemetry_events_v0_EventServiceRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_io_confluent_telemetry_events_v0_EventServiceRequest_descriptor, new String[]{"Events", "Version"});
        internal_static_io_confluent_telemetry_events_v0_EventServiceResponse_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
        internal_static_io_confluent_telemetry_events_v0_EventServiceResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_io_confluent_telemetry_events_v0_EventServiceResponse_descriptor, new String[0]);
        descriptor.resolveAllFeaturesImmutable();
        Spec.getDescriptor();
    }
}
