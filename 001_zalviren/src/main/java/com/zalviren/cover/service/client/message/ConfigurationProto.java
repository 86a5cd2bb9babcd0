package com.zalviren.cover.service.client.message;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Schema holder for the payload messages of the client callback service (ResultJsonMessage,
 * SerializedEvent). There is no .proto file: the file descriptor is built here from the field
 * names and numbers that the message classes read and write.
 */
public final class ConfigurationProto {
  private ConfigurationProto() {}

  /** The proto package of the client callback service and its messages. */
  static final String PACKAGE = "com.zalviren.cover.service.internal.monitoring.protobuf";

  private static final Descriptors.FileDescriptor file = buildFile();

  static final Descriptors.Descriptor resultJsonMessageDescriptor =
      file.findMessageTypeByName("ResultJsonMessage");
  static final FieldAccessorTable resultJsonMessageFieldAccessorTable =
      new FieldAccessorTable(resultJsonMessageDescriptor, new String[] {"ResultJson"});

  static final Descriptors.Descriptor serializedEventDescriptor =
      file.findMessageTypeByName("SerializedEvent");
  static final FieldAccessorTable serializedEventFieldAccessorTable =
      new FieldAccessorTable(serializedEventDescriptor, new String[] {"SerializedEvent"});

  /**
   * The file descriptor of these messages.
   *
   * @return the file descriptor.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return file;
  }

  /**
   * A singular field of the given name, number and type.
   *
   * @param name the field name.
   * @param number the field number.
   * @param type the field type.
   * @return the field.
   */
  static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type) {
    return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
        .setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL).build();
  }

  private static Descriptors.FileDescriptor buildFile() {
    FileDescriptorProto proto = FileDescriptorProto.newBuilder()
        .setName("client_callback_messages.proto")
        .setPackage(PACKAGE)
        .setSyntax("proto3")
        .addMessageType(DescriptorProto.newBuilder().setName("ResultJsonMessage")
            .addField(field("result_json", 1, FieldDescriptorProto.Type.TYPE_STRING)))
        .addMessageType(DescriptorProto.newBuilder().setName("SerializedEvent")
            .addField(field("serialized_event", 1, FieldDescriptorProto.Type.TYPE_BYTES)))
        .build();
    try {
      return Descriptors.FileDescriptor.buildFrom(proto, new Descriptors.FileDescriptor[0]);
    } catch (Descriptors.DescriptorValidationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
