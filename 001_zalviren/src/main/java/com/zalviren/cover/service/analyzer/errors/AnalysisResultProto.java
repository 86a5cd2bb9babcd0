package com.zalviren.cover.service.analyzer.errors;

import static com.zalviren.cover.service.analyzer.errors.AnalyzerConfigProto.field;
import static com.zalviren.cover.service.analyzer.errors.AnalyzerConfigProto.messageField;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Schema holder for the analyzer service's request and result messages and for the service
 * AnalyzerService itself. There is no .proto file: the file descriptor is built here from the
 * field names and numbers that the message classes read and write, and from the rpc methods that
 * the server implements.
 */
public final class AnalysisResultProto {
  private AnalysisResultProto() {}

  private static final Descriptors.FileDescriptor file = buildFile();

  /** The AnalyzerState message. */
  static final Descriptors.Descriptor descriptor = file.findMessageTypeByName("AnalyzerState");
  static final FieldAccessorTable internalFieldAccessorTable =
      new FieldAccessorTable(descriptor, new String[] {"State"});

  static final Descriptors.Descriptor analysisResponseDescriptor =
      file.findMessageTypeByName("AnalysisResponse");
  static final FieldAccessorTable analysisResponseFieldAccessorTable =
      new FieldAccessorTable(analysisResponseDescriptor, new String[] {"Present", "Success",
          "MethodIdentifiers", "AnalysisStatistics", "TestCases", "ErrorJson", "WarningsJson"});

  static final Descriptors.Descriptor testCaseDescriptor =
      analysisResponseDescriptor.findNestedTypeByName("TestCase");
  static final FieldAccessorTable testCaseFieldAccessorTable =
      new FieldAccessorTable(testCaseDescriptor, new String[] {"Json"});

  static final Descriptors.Descriptor errorReportDescriptor =
      file.findMessageTypeByName("ErrorReport");
  static final FieldAccessorTable errorReportFieldAccessorTable =
      new FieldAccessorTable(errorReportDescriptor, new String[] {"ErrorJson"});

  static final Descriptors.Descriptor methodIdentifiersDescriptor =
      file.findMessageTypeByName("MethodIdentifiers");
  static final FieldAccessorTable methodIdentifiersFieldAccessorTable =
      new FieldAccessorTable(methodIdentifiersDescriptor, new String[] {"MethodIdentifiers"});

  static final Descriptors.Descriptor errorResponseDescriptor =
      file.findMessageTypeByName("ErrorResponse");
  static final FieldAccessorTable errorResponseFieldAccessorTable = new FieldAccessorTable(
      errorResponseDescriptor, new String[] {"RequestIdentifier", "ErrorJson"});

  /**
   * The file descriptor of these messages and of the service.
   *
   * @return the file descriptor.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return file;
  }

  private static MethodDescriptorProto rpc(String name, String input, String output) {
    String prefix = "." + AnalyzerConfigProto.PACKAGE + ".";
    return MethodDescriptorProto.newBuilder().setName(name)
        .setInputType(prefix + input).setOutputType(prefix + output).build();
  }

  private static Descriptors.FileDescriptor buildFile() {
    FieldDescriptorProto.Type string = FieldDescriptorProto.Type.TYPE_STRING;
    FieldDescriptorProto.Type bool = FieldDescriptorProto.Type.TYPE_BOOL;
    FieldDescriptorProto.Label repeated = FieldDescriptorProto.Label.LABEL_REPEATED;
    FileDescriptorProto proto = FileDescriptorProto.newBuilder()
        .setName("analysis_result.proto")
        .setPackage(AnalyzerConfigProto.PACKAGE)
        .setSyntax("proto3")
        .addDependency(AnalyzerConfigProto.getDescriptor().getName())
        .addMessageType(DescriptorProto.newBuilder().setName("AnalyzerState")
            .addField(field("state", 1, bool)))
        .addMessageType(DescriptorProto.newBuilder().setName("AnalysisResponse")
            .addField(field("present", 1, bool))
            .addField(field("success", 2, bool))
            .addField(field("method_identifiers", 3, string).setLabel(repeated))
            .addField(field("analysis_statistics", 4, string))
            .addField(messageField("test_cases", 5, "AnalysisResponse.TestCase").setLabel(repeated))
            .addField(field("error_json", 6, string))
            .addField(field("warnings_json", 7, string).setLabel(repeated))
            .addNestedType(DescriptorProto.newBuilder().setName("TestCase")
                .addField(field("json", 1, string))))
        .addMessageType(DescriptorProto.newBuilder().setName("ErrorReport")
            .addField(field("error_json", 1, string)))
        .addMessageType(DescriptorProto.newBuilder().setName("MethodIdentifiers")
            .addField(field("method_identifiers", 1, string).setLabel(repeated)))
        // The request id or the error of a call; numbers not seen in the code, the first free ones.
        .addMessageType(DescriptorProto.newBuilder().setName("ErrorResponse")
            .addField(field("request_identifier", 1, FieldDescriptorProto.Type.TYPE_INT32))
            .addField(field("error_json", 2, string)))
        .addService(ServiceDescriptorProto.newBuilder().setName("AnalyzerService")
            .addMethod(rpc("ping", "EmptyMessage", "EmptyMessage"))
            .addMethod(rpc("getClasspathInfo", "EmptyMessage", "AnalyzerState"))
            .addMethod(rpc("configureAnalysisDriver", "AnalyzerConfig", "ErrorReport"))
            .addMethod(rpc("startAnalysis", "MethodIdentifiers", "ErrorResponse"))
            .addMethod(rpc("nextAnalysisResult", "ErrorResponse", "AnalysisResponse"))
            .addMethod(rpc("closeAnalysis", "ErrorResponse", "ErrorReport"))
            .addMethod(rpc("closeAll", "EmptyMessage", "ErrorReport")))
        .build();
    try {
      return Descriptors.FileDescriptor.buildFrom(
          proto, new Descriptors.FileDescriptor[] {AnalyzerConfigProto.getDescriptor()});
    } catch (Descriptors.DescriptorValidationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
