package com.zalviren.cover.service.client.message;

import static com.zalviren.cover.service.client.message.ConfigurationProto.field;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Schema holder for the client callback service: its request messages and the service
 * ClientCallbackService. There is no .proto file: the file descriptor is built here from the field
 * names and numbers that the message classes read and write, and the rpc names that
 * ClientCallbackServiceGrpc calls.
 */
public final class ClientCallbackProto {
  private ClientCallbackProto() {}

  private static final Descriptors.FileDescriptor file = buildFile();

  /** The MethodReference message. */
  static final Descriptors.Descriptor descriptor = file.findMessageTypeByName("MethodReference");
  static final FieldAccessorTable fieldAccessorTable =
      new FieldAccessorTable(descriptor, new String[] {"ClassName", "MethodName", "MethodDescriptor"});

  static final Descriptors.Descriptor emptyMessageDescriptor =
      file.findMessageTypeByName("EmptyMessage");
  static final FieldAccessorTable emptyMessageFieldAccessorTable =
      new FieldAccessorTable(emptyMessageDescriptor, new String[0]);

  static final Descriptors.Descriptor classNameRequestDescriptor =
      file.findMessageTypeByName("ClassNameRequest");
  static final FieldAccessorTable classNameRequestFieldAccessorTable =
      new FieldAccessorTable(classNameRequestDescriptor, new String[] {"ClassName"});

  static final Descriptors.Descriptor methodListDescriptor =
      file.findMessageTypeByName("MethodList");
  static final FieldAccessorTable methodListFieldAccessorTable =
      new FieldAccessorTable(methodListDescriptor, new String[] {"Methods"});

  static final Descriptors.Descriptor portMessageDescriptor =
      file.findMessageTypeByName("PortMessage");
  static final FieldAccessorTable portMessageFieldAccessorTable =
      new FieldAccessorTable(portMessageDescriptor, new String[] {"Port"});

  /**
   * The file descriptor of these messages and of the service.
   *
   * @return the file descriptor.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return file;
  }

  private static MethodDescriptorProto rpc(String name, String input, String output) {
    String prefix = "." + ConfigurationProto.PACKAGE + ".";
    return MethodDescriptorProto.newBuilder().setName(name)
        .setInputType(prefix + input).setOutputType(prefix + output).build();
  }

  private static Descriptors.FileDescriptor buildFile() {
    FileDescriptorProto proto = FileDescriptorProto.newBuilder()
        .setName("client_callback.proto")
        .setPackage(ConfigurationProto.PACKAGE)
        .setSyntax("proto3")
        .addDependency(ConfigurationProto.getDescriptor().getName())
        .addMessageType(DescriptorProto.newBuilder().setName("MethodReference")
            .addField(field("class_name", 1, FieldDescriptorProto.Type.TYPE_STRING))
            .addField(field("method_name", 2, FieldDescriptorProto.Type.TYPE_STRING))
            .addField(field("method_descriptor", 3, FieldDescriptorProto.Type.TYPE_STRING)))
        .addMessageType(DescriptorProto.newBuilder().setName("EmptyMessage"))
        .addMessageType(DescriptorProto.newBuilder().setName("ClassNameRequest")
            .addField(field("class_name", 1, FieldDescriptorProto.Type.TYPE_STRING)))
        .addMessageType(DescriptorProto.newBuilder().setName("MethodList")
            .addField(field("methods", 1, FieldDescriptorProto.Type.TYPE_MESSAGE).toBuilder()
                .setLabel(FieldDescriptorProto.Label.LABEL_REPEATED)
                .setTypeName("." + ConfigurationProto.PACKAGE + ".MethodReference")))
        // The port's field number is not seen in the code that uses it; 1, the first number.
        .addMessageType(DescriptorProto.newBuilder().setName("PortMessage")
            .addField(field("port", 1, FieldDescriptorProto.Type.TYPE_INT32)))
        .addService(ServiceDescriptorProto.newBuilder().setName("ClientCallbackService")
            .addMethod(rpc("sendPort", "PortMessage", "EmptyMessage"))
            .addMethod(rpc("log", "SerializedEvent", "EmptyMessage"))
            .addMethod(rpc("ping", "EmptyMessage", "EmptyMessage"))
            .addMethod(rpc("getTestability", "MethodReference", "ResultJsonMessage"))
            .addMethod(rpc("getFactories", "ClassNameRequest", "MethodList")))
        .build();
    try {
      return Descriptors.FileDescriptor.buildFrom(
          proto, new Descriptors.FileDescriptor[] {ConfigurationProto.getDescriptor()});
    } catch (Descriptors.DescriptorValidationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
