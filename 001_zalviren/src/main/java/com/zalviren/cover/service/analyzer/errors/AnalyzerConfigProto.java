package com.zalviren.cover.service.analyzer.errors;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Schema holder for the analyzer service's configuration messages (AnalyzerConfig, EmptyMessage,
 * ConfigurationProto). There is no .proto file: the file descriptor is built here from the field
 * names and numbers that the message classes read and write.
 */
public final class AnalyzerConfigProto {
  private AnalyzerConfigProto() {}

  /** The proto package of the analyzer service and its messages (not named elsewhere). */
  static final String PACKAGE = "com.zalviren.cover.service.internal.analyzer.protobuf";

  private static final Descriptors.FileDescriptor file = buildFile();

  /** The AnalyzerConfig message. */
  static final Descriptors.Descriptor descriptor = file.findMessageTypeByName("AnalyzerConfig");
  static final FieldAccessorTable fieldAccessorTable = new FieldAccessorTable(descriptor,
      new String[] {"ConfigurationProto", "Dummy", "LogLevel", "TracePath", "Module"});

  static final Descriptors.Descriptor emptyMessageDescriptor =
      file.findMessageTypeByName("EmptyMessage");
  static final FieldAccessorTable emptyMessageFieldAccessorTable =
      new FieldAccessorTable(emptyMessageDescriptor, new String[0]);

  static final Descriptors.Descriptor configurationProtoDescriptor =
      file.findMessageTypeByName("ConfigurationProto");
  static final FieldAccessorTable configurationProtoFieldAccessorTable =
      new FieldAccessorTable(configurationProtoDescriptor, new String[] {"JsonContent"});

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
  public static FieldDescriptorProto.Builder field(String name, int number, FieldDescriptorProto.Type type) {
    return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
        .setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL);
  }

  /**
   * A field holding a message of the given type of this package.
   *
   * @param name the field name.
   * @param number the field number.
   * @param typeName the simple name of the message type.
   * @return the field.
   */
  static FieldDescriptorProto.Builder messageField(String name, int number, String typeName) {
    return field(name, number, FieldDescriptorProto.Type.TYPE_MESSAGE)
        .setTypeName("." + PACKAGE + "." + typeName);
  }

  private static Descriptors.FileDescriptor buildFile() {
    FieldDescriptorProto.Type string = FieldDescriptorProto.Type.TYPE_STRING;
    FileDescriptorProto proto = FileDescriptorProto.newBuilder()
        .setName("analyzer_config.proto")
        .setPackage(PACKAGE)
        .setSyntax("proto3")
        .addMessageType(DescriptorProto.newBuilder().setName("AnalyzerConfig")
            .addField(messageField("configuration_proto", 1, "ConfigurationProto"))
            .addField(field("dummy", 2, string))
            .addField(field("log_level", 3, string))
            .addField(field("trace_path", 4, string))
            .addField(field("module", 5, string)))
        .addMessageType(DescriptorProto.newBuilder().setName("EmptyMessage"))
        // The settings as one JSON text; its field number is not seen in the code, 1 is the first.
        .addMessageType(DescriptorProto.newBuilder().setName("ConfigurationProto")
            .addField(field("json_content", 1, string)))
        .build();
    try {
      return Descriptors.FileDescriptor.buildFrom(proto, new Descriptors.FileDescriptor[0]);
    } catch (Descriptors.DescriptorValidationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
