/*
 * Holds the parsed protobuf schema for the profiles data model, plus a descriptor and a
 * field-accessor table for each of its four message types. A static initializer joins the
 * serialized schema chunks and parses them into a file descriptor, linked against the common,
 * resource and extended pprof schemas. It then picks each message type out by its index and builds
 * that type's accessor table from camel-case field names. Everything is built once, when the class
 * is initialized, so the descriptor is complete before any caller can read it. The two registry
 * methods add nothing to the registry they receive.
 */
package io.opentelemetry.proto.profiles.v1experimental;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class ProfilesProto {

  /**
   * The private constructor means the class is never instantiated; it only exposes static state.
   */
  private ProfilesProto() {}

  /**
   * The body is empty, so any registry passed in, including null, is left unchanged.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {}

  /**
   * The cast is what makes this call reach the Lite overload. Without it, Java would pick this
   * more specific overload again and recurse until the stack overflows.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  /**
   * Each descriptor field is paired with an accessor-table field for the same message. They are
   * package-private so other classes in this package can reach them, and they are final, so they
   * are assigned once, in the static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_opentelemetry_proto_profiles_v1experimental_ProfilesData_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_opentelemetry_proto_profiles_v1experimental_ProfilesData_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_opentelemetry_proto_profiles_v1experimental_ResourceProfiles_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_opentelemetry_proto_profiles_v1experimental_ResourceProfiles_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_opentelemetry_proto_profiles_v1experimental_ScopeProfiles_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_opentelemetry_proto_profiles_v1experimental_ScopeProfiles_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_opentelemetry_proto_profiles_v1experimental_ProfileContainer_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_opentelemetry_proto_profiles_v1experimental_ProfileContainer_fieldAccessorTable;

  /**
   * Never returns null to callers outside this class, because the static block assigns the
   * descriptor before class initialization finishes.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  private static Descriptors.FileDescriptor descriptor;
  static {
    // Each array element is one piece of a single serialized schema, and the builder concatenates
    // the pieces in order. Splitting or reordering them corrupts the parse.
    String[] descriptorData = {
      "\n:opentelemetry/proto/profiles/v1experi"
          + "mental/profiles.proto\022+opentelemetry.pr"
          + "oto.profiles.v1experimental\032*opentelem"
          + "etry/proto/common/v1/common.proto\032.open"
          + "telemetry/proto/resource/v1/resource.pro"
          + "to\032?opentelemetry/proto/profiles/v1expe"
          + "rimental/pprofextended.proto\"h\n\014Profile"
          + "sData\022X\n\021resource_profiles\030\001 \003(\0132=.open"
          + "telemetry.proto.profiles.v1experimental"
          + ".ResourceProfiles\"\277\001\n\020ResourceProfiles\022"
          + ";\n\010resource\030\001 \001(\0132).opentelemetry.proto"
          + ".resource.v1.Resource\022R\n\016scope_profiles"
          + "\030\002 \003(\0132:.opentelemetry.proto.profiles.v1"
          + "experimental.ScopeProfiles\022\022\n\nschema_url"
          + "\030\003 \001(\tJ\006\010\350\007\020\351\007\"\270\001\n\rScopeProfiles\022B\n\005sco"
          + "pe\030\001 \001(\01323.opentelemetry.proto.common.v"
          + "1.InstrumentationScope\022O\n\010profiles\030\002 \003(\013"
          + "2=.opentelemetry.proto.profiles.v1experi"
          + "mental.ProfileContainer\022\022\n\nschema_url\030\003 "
          + "\001(\t\"\301\002\n\020ProfileContainer\022\022\n\nprofile_id\030\001"
          + " \001(\014\022\034\n\024start_time_unix_nano\030\002 \001(\006\022\032\n\022en"
          + "d_time_unix_nano\030\003 \001(\006\022;\n\nattributes\030\004 "
          + "\003(\0132\'.opentelemetry.proto.common.v1.KeyV"
          + "alue\022 \n\030dropped_attributes_count\030\005 \001(\r\022\037"
          + "\n\027original_payload_format\030\006 \001(\t\022\030\n\020origi"
          + "nal_payload\030\007 \001(\014\022E\n\007profile\030\010 \001(\01324.ope"
          + "ntelemetry.proto.profiles.v1experimental"
          + ".ProfileB\247\001\n.io.opentelemetry.proto.prof"
          + "iles.v1experimentalB\rProfilesProtoP\001Z6go"
          + ".opentelemetry.io/proto/otlp/profiles/v1"
          + "experimental\252\002+OpenTelemetry.Proto.Profi"
          + "les.V1Experimentalb\006proto3"
    };

    // The dependency descriptors let type references to other schemas resolve. Calling their
    // getDescriptor methods also initializes those classes first.
    descriptor =
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
            descriptorData,
            new Descriptors.FileDescriptor[] {
              io.opentelemetry.proto.common.v1.CommonProto.getDescriptor(),
              io.opentelemetry.proto.resource.v1.ResourceProto.getDescriptor(),
              opentelemetry.proto.profiles.v1experimental.Pprofextended.getDescriptor(),
            });
    // Message indexes follow declaration order in the schema. Index 0 here must stay paired with
    // the ProfilesData tables; a shifted index would bind one message's accessors to another
    // message's fields.
    internal_static_opentelemetry_proto_profiles_v1experimental_ProfilesData_descriptor =
        getDescriptor().getMessageTypes().get(0);
    // The names must match the message's fields in number and order. This table has exactly one
    // name, for its single repeated field.
    internal_static_opentelemetry_proto_profiles_v1experimental_ProfilesData_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_opentelemetry_proto_profiles_v1experimental_ProfilesData_descriptor,
            new String[] {
              "ResourceProfiles",
            });
    internal_static_opentelemetry_proto_profiles_v1experimental_ResourceProfiles_descriptor =
        getDescriptor().getMessageTypes().get(1);
    internal_static_opentelemetry_proto_profiles_v1experimental_ResourceProfiles_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_opentelemetry_proto_profiles_v1experimental_ResourceProfiles_descriptor,
            new String[] {
              "Resource", "ScopeProfiles", "SchemaUrl",
            });
    internal_static_opentelemetry_proto_profiles_v1experimental_ScopeProfiles_descriptor =
        getDescriptor().getMessageTypes().get(2);
    internal_static_opentelemetry_proto_profiles_v1experimental_ScopeProfiles_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_opentelemetry_proto_profiles_v1experimental_ScopeProfiles_descriptor,
            new String[] {
              "Scope", "Profiles", "SchemaUrl",
            });
    // Index 3 is the last of the four message types this class looks up.
    internal_static_opentelemetry_proto_profiles_v1experimental_ProfileContainer_descriptor =
        getDescriptor().getMessageTypes().get(3);
    // The eight names cover field numbers 1 through 8 in order. For example, "Profile" lines up
    // with the eighth field.
    internal_static_opentelemetry_proto_profiles_v1experimental_ProfileContainer_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_opentelemetry_proto_profiles_v1experimental_ProfileContainer_descriptor,
            new String[] {
              "ProfileId",
              "StartTimeUnixNano",
              "EndTimeUnixNano",
              "Attributes",
              "DroppedAttributesCount",
              "OriginalPayloadFormat",
              "OriginalPayload",
              "Profile",
            });
    // The results are discarded. These calls only touch the dependency classes, which the array
    // above has already initialized.
    io.opentelemetry.proto.common.v1.CommonProto.getDescriptor();
    io.opentelemetry.proto.resource.v1.ResourceProto.getDescriptor();
    opentelemetry.proto.profiles.v1experimental.Pprofextended.getDescriptor();
  }
}
