package com.zalviren.cover.service.analyzer.bridge.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.service.analyzer.errors.AnalysisResponse;
import com.zalviren.cover.service.analyzer.errors.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.errors.ConfigurationProto;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorResponse;
import com.zalviren.cover.service.analyzer.errors.MethodIdentifiers;

import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.MethodList;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.PortMessage;
import com.zalviren.cover.service.client.message.SerializedEvent;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The analyzer service's messages as the gRPC method descriptors carry them between the client
 * and the server: encoded, sent and parsed back.
 */
class AnalyzerServiceProtocolTest {

  private static <T> T overTheWire(MethodDescriptor.Marshaller<T> marshaller, T message) {
    return marshaller.parse(marshaller.stream(message));
  }

  @Test
  void configureRequestKeepsItsSettingsAndTheNestedJson() {
    AnalyzerConfig config = AnalyzerConfig.newBuilder()
        .setConfigurationProto(ConfigurationProto.newBuilder().setJsonContent("{\"timeout\":5}").build())
        .setModule("core")
        .setLogLevel("DEBUG")
        .setDummy("dummy")
        .build();

    AnalyzerConfig received = overTheWire(
        AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod().getRequestMarshaller(), config);

    assertTrue(received.hasConfigurationProto());
    assertEquals("{\"timeout\":5}", received.getConfigurationProto().getJsonContent());
    assertEquals("core", received.getModule());
    assertEquals("DEBUG", received.getLogLevel());
    assertEquals("dummy", received.getDummy());
    assertEquals(config, received);
  }

  @Test
  void analysisResultKeepsMethodsTestCasesAndWarnings() {
    AnalysisResponse.AnalysisResponseBuilder builder = AnalysisResponse.newBuilder()
        .setPresent(true)
        .setSuccess(true)
        .addAllMethodIdentifiers(List.of("a.B.c()V", "a.B.d(I)I"))
        .setAnalysisStatistics("{\"n\":2}")
        .addAllWarningsJson(List.of("{\"w\":1}"));
    builder.addTestCasesBuilder().setJson("{\"test\":1}");
    builder.addTestCasesBuilder().setJson("{\"test\":2}");

    AnalysisResponse received = overTheWire(
        AnalyzerServiceGrpc.getNextAnalysisResultMethod().getResponseMarshaller(), builder.build());

    assertTrue(received.getPresent());
    assertTrue(received.getSuccess());
    assertEquals(List.of("a.B.c()V", "a.B.d(I)I"), received.getMethodIdentifiersList());
    assertEquals(2, received.getTestCasesCount());
    assertEquals("{\"test\":2}", received.getTestCases(1).getJson());
    assertEquals("{\"n\":2}", received.getAnalysisStatistics());
    assertEquals(List.of("{\"w\":1}"), received.getWarningsJsonList());
    assertEquals("", received.getErrorJson());
  }

  @Test
  void requestIdAndRefusalTravelInTheirOwnFields() {
    MethodDescriptor.Marshaller<ErrorResponse> marshaller =
        AnalyzerServiceGrpc.getStartAnalysisMethod().getResponseMarshaller();

    ErrorResponse accepted = overTheWire(marshaller, ErrorResponse.newBuilder().setRequestIdentifier(7).build());
    ErrorResponse refused = overTheWire(marshaller, ErrorResponse.newBuilder().setErrorJson("{\"e\":1}").build());

    assertEquals(7, accepted.getRequestIdentifier());
    assertEquals("", accepted.getErrorJson());
    assertEquals(0, refused.getRequestIdentifier());
    assertEquals("{\"e\":1}", refused.getErrorJson());
  }

  @Test
  void monitorCallsCarryThePortTheLogEventAndMethodReferences() throws Exception {
    PortMessage port = overTheWire(ClientCallbackServiceGrpc.getSendPortMethod().getRequestMarshaller(),
        PortMessage.newBuilder().setPort(4711).build());
    SerializedEvent event = overTheWire(ClientCallbackServiceGrpc.getLogMethod().getRequestMarshaller(),
        SerializedEvent.newBuilder().setSerializedEvent(ByteString.copyFromUtf8("event")).build());
    MethodReference reference = MethodReference.newBuilder()
        .setClassName("a.B").setMethodName("c").setMethodDescriptor("(I)V").build();
    // The callback side answers getFactories with the methods as repeated field 1.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CodedOutputStream output = CodedOutputStream.newInstance(bytes);
    output.writeMessage(1, reference);
    output.writeMessage(1, MethodReference.getDefaultInstance());
    output.flush();
    MethodList methods = overTheWire(ClientCallbackServiceGrpc.getGetFactoriesMethod().getResponseMarshaller(),
        MethodList.parseFrom(bytes.toByteArray()));

    assertEquals(4711, port.getPort());
    assertEquals("event", event.getSerializedEvent().toStringUtf8());
    assertEquals(2, methods.getMethodsCount());
    assertEquals("a.B", methods.getMethods(0).getClassName());
    assertEquals("c", methods.getMethods(0).getMethodName());
    assertEquals("(I)V", methods.getMethods(0).getMethodDescriptor());
    assertEquals("", methods.getMethods(1).getClassName());
  }

  @Test
  void callsOverLoopbackReachTheServerMethodsOfTheSameName() throws Exception {
    AnalyzerServiceGrpc.AnalyzerServiceImplBase service = new AnalyzerServiceGrpc.AnalyzerServiceImplBase() {
      @Override
      public void ping(StreamObserver<EmptyMessage> responseObserver) {
        responseObserver.onNext(EmptyMessage.getDefaultInstance());
        responseObserver.onCompleted();
      }

      @Override
      public void startAnalysis(MethodIdentifiers request, StreamObserver<ErrorResponse> responseObserver) {
        responseObserver.onNext(ErrorResponse.newBuilder()
            .setRequestIdentifier(request.getMethodIdentifiersCount()).build());
        responseObserver.onCompleted();
      }
    };
    Server server = NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(service).build().start();
    ManagedChannel channel = NettyChannelBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()))
        .usePlaintext().build();
    try {
      EmptyMessage pong = ClientCalls.blockingUnaryCall(
          channel, AnalyzerServiceGrpc.getPingMethod(), io.grpc.CallOptions.DEFAULT, EmptyMessage.getDefaultInstance());
      ErrorResponse started = ClientCalls.blockingUnaryCall(
          channel, AnalyzerServiceGrpc.getStartAnalysisMethod(), io.grpc.CallOptions.DEFAULT,
          MethodIdentifiers.newBuilder().addAllMethodIdentifiers(List.of("a.B.c()V", "a.B.d()V")).build());
      io.grpc.StatusRuntimeException unimplemented = org.junit.jupiter.api.Assertions.assertThrows(
          io.grpc.StatusRuntimeException.class,
          () -> ClientCalls.blockingUnaryCall(channel, AnalyzerServiceGrpc.getCloseAllMethod(),
              io.grpc.CallOptions.DEFAULT, EmptyMessage.getDefaultInstance()));

      assertEquals(EmptyMessage.getDefaultInstance(), pong);
      assertEquals(2, started.getRequestIdentifier());
      assertEquals(io.grpc.Status.Code.UNIMPLEMENTED, unimplemented.getStatus().getCode());
    } finally {
      channel.shutdownNow();
      server.shutdownNow();
    }
  }
}
