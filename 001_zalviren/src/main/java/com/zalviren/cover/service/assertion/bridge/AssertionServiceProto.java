package com.zalviren.cover.service.assertion.bridge;

import static com.zalviren.cover.service.analyzer.errors.AnalyzerConfigProto.field;

import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.SuggestionResults;
import com.zalviren.cover.support.runner.RunnerType;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import java.util.List;

/**
 * Schema holder for the assertion-suggestion service and its messages. There is no .proto file:
 * the file descriptor is built here, a request with the settings of {@link AssertionConfig} and a
 * response with the two lists of {@link SuggestionResults}, and the messages are dynamic messages
 * of these types.
 */
public final class AssertionServiceProto {
  private AssertionServiceProto() {}

  /** The proto package of the assertion service and its messages (not named elsewhere). */
  static final String PACKAGE = "com.zalviren.cover.service.internal.assertion.protobuf";

  private static final Descriptors.FileDescriptor file = buildFile();

  /** The request: the test method, the line, and how to run it. */
  public static final Descriptors.Descriptor requestDescriptor =
      file.findMessageTypeByName("SuggestionRequest");
  /** The response: the suggested assertions and the failures. */
  public static final Descriptors.Descriptor responseDescriptor =
      file.findMessageTypeByName("SuggestionResponse");
  /** The message of the ping call, both ways. */
  public static final Descriptors.Descriptor emptyDescriptor =
      file.findMessageTypeByName("EmptyMessage");

  public static Descriptors.FileDescriptor getDescriptor() {
    return file;
  }

  private static Descriptors.FileDescriptor buildFile() {
    FieldDescriptorProto.Type string = FieldDescriptorProto.Type.TYPE_STRING;
    FieldDescriptorProto.Label repeated = FieldDescriptorProto.Label.LABEL_REPEATED;
    FileDescriptorProto proto = FileDescriptorProto.newBuilder()
        .setName("assertion_service.proto")
        .setPackage(PACKAGE)
        .setSyntax("proto3")
        .addMessageType(DescriptorProto.newBuilder().setName("SuggestionRequest")
            .addField(field("method_signature", 1, string))
            .addField(field("line_number", 2, FieldDescriptorProto.Type.TYPE_INT32))
            .addField(field("test_framework", 3, string))
            .addField(field("one_line_only", 4, FieldDescriptorProto.Type.TYPE_BOOL))
            .addField(field("full_classpath", 5, string).setLabel(repeated))
            .addField(field("application_classpath", 6, string).setLabel(repeated))
            .addField(field("index_database", 7, string))
            .addField(field("timeout_seconds", 8, FieldDescriptorProto.Type.TYPE_INT64)))
        .addMessageType(DescriptorProto.newBuilder().setName("SuggestionResponse")
            .addField(field("results", 1, string).setLabel(repeated))
            .addField(field("failures", 2, string).setLabel(repeated)))
        .addMessageType(DescriptorProto.newBuilder().setName("EmptyMessage"))
        .addService(ServiceDescriptorProto.newBuilder().setName("AssertionService")
            .addMethod(MethodDescriptorProto.newBuilder().setName("ping")
                .setInputType("." + PACKAGE + ".EmptyMessage").setOutputType("." + PACKAGE + ".EmptyMessage"))
            .addMethod(MethodDescriptorProto.newBuilder().setName("getAssertionSuggestions")
                .setInputType("." + PACKAGE + ".SuggestionRequest")
                .setOutputType("." + PACKAGE + ".SuggestionResponse")))
        .build();
    try {
      return Descriptors.FileDescriptor.buildFrom(proto, new Descriptors.FileDescriptor[0]);
    } catch (Descriptors.DescriptorValidationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static Object get(DynamicMessage message, String field) {
    return message.getField(requestDescriptor.findFieldByName(field));
  }

  /**
   * The settings a request carries. An unset test framework is {@link RunnerType#None}.
   *
   * @param request a SuggestionRequest.
   * @return the settings.
   */
  @SuppressWarnings("unchecked")
  public static AssertionConfig toConfig(DynamicMessage request) {
    String framework = (String) get(request, "test_framework");
    return AssertionConfig.build((String) get(request, "method_signature"), (Integer) get(request, "line_number"))
        .testFramework(framework.isEmpty() ? RunnerType.None : RunnerType.valueOf(framework))
        .oneLineOnly((Boolean) get(request, "one_line_only"))
        .fullClasspath((List<String>) get(request, "full_classpath"))
        .applicationClasspath((List<String>) get(request, "application_classpath"))
        .indexDatabase((String) get(request, "index_database"))
        .timeoutSeconds((Long) get(request, "timeout_seconds"));
  }

  /**
   * The response for the given suggestions.
   *
   * @param results the suggestions and failures.
   * @return a SuggestionResponse.
   */
  public static DynamicMessage toResponse(SuggestionResults results) {
    DynamicMessage.Builder builder = DynamicMessage.newBuilder(responseDescriptor);
    results.getResults().forEach(r -> builder.addRepeatedField(responseDescriptor.findFieldByName("results"), r));
    results.getFailures().forEach(f -> builder.addRepeatedField(responseDescriptor.findFieldByName("failures"), f));
    return builder.build();
  }
}
