package com.zalviren.cover.service.analyzer.bridge.proto;

import com.zalviren.cover.service.analyzer.errors.AnalysisResponse;
import com.zalviren.cover.service.analyzer.errors.AnalysisResultProto;
import com.zalviren.cover.service.analyzer.errors.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.errors.AnalyzerState;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.zalviren.cover.service.analyzer.errors.ErrorResponse;
import com.zalviren.cover.service.analyzer.errors.MethodIdentifiers;
import com.google.protobuf.Message;

import io.grpc.MethodDescriptor;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * Holds one descriptor per AnalyzerService method, the base class the server implements and a
 * factory for a future stub. There is no .proto file: the rpc names and message types are the
 * ones AnalyzerServer implements (AnalysisResultProto describes the service). The private
 * constructor keeps it from being instantiated.
 */
public final class AnalyzerServiceGrpc {

  private AnalyzerServiceGrpc() {}

  /** The full name of the service, the prefix of every method's full name. */
  public static final String SERVICE_NAME =
      "com.zalviren.cover.service.internal.analyzer.protobuf.AnalyzerService";

  private static final MethodDescriptor<EmptyMessage, EmptyMessage> pingMethod =
      unary("ping", EmptyMessage.getDefaultInstance(), EmptyMessage.getDefaultInstance());
  private static final MethodDescriptor<EmptyMessage, AnalyzerState> getClasspathInfoMethod =
      unary("getClasspathInfo", EmptyMessage.getDefaultInstance(), AnalyzerState.getDefaultInstance());
  private static final MethodDescriptor<AnalyzerConfig, ErrorReport> configureAnalysisDriverMethod =
      unary("configureAnalysisDriver", AnalyzerConfig.getDefaultInstance(), ErrorReport.getDefaultInstance());
  private static final MethodDescriptor<MethodIdentifiers, ErrorResponse> startAnalysisMethod =
      unary("startAnalysis", MethodIdentifiers.getDefaultInstance(), ErrorResponse.getDefaultInstance());
  private static final MethodDescriptor<ErrorResponse, AnalysisResponse> nextAnalysisResultMethod =
      unary("nextAnalysisResult", ErrorResponse.getDefaultInstance(), AnalysisResponse.getDefaultInstance());
  private static final MethodDescriptor<ErrorResponse, ErrorReport> closeAnalysisMethod =
      unary("closeAnalysis", ErrorResponse.getDefaultInstance(), ErrorReport.getDefaultInstance());
  private static final MethodDescriptor<EmptyMessage, ErrorReport> closeAllMethod =
      unary("closeAll", EmptyMessage.getDefaultInstance(), ErrorReport.getDefaultInstance());

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the descriptor of a unary method of this service, marshalling both sides as protobuf.
   */
  private static <ReqT extends Message, RespT extends Message> MethodDescriptor<ReqT, RespT> unary(
      String name, ReqT request, RespT response) {
    return MethodDescriptor.<ReqT, RespT>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, name))
        .setSampledToLocalTracing(true)
        .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(request))
        .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(response))
        .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier(name))
        .build();
  }

  public static MethodDescriptor<EmptyMessage, EmptyMessage> getPingMethod() {
    return pingMethod;
  }

  public static MethodDescriptor<EmptyMessage, AnalyzerState> getGetClasspathInfoMethod() {
    return getClasspathInfoMethod;
  }

  public static MethodDescriptor<AnalyzerConfig, ErrorReport> getConfigureAnalysisDriverMethod() {
    return configureAnalysisDriverMethod;
  }

  public static MethodDescriptor<MethodIdentifiers, ErrorResponse> getStartAnalysisMethod() {
    return startAnalysisMethod;
  }

  public static MethodDescriptor<ErrorResponse, AnalysisResponse> getNextAnalysisResultMethod() {
    return nextAnalysisResultMethod;
  }

  public static MethodDescriptor<ErrorResponse, ErrorReport> getCloseAnalysisMethod() {
    return closeAnalysisMethod;
  }

  public static MethodDescriptor<EmptyMessage, ErrorReport> getCloseAllMethod() {
    return closeAllMethod;
  }

  /**
   * The descriptor of the whole service with all its methods, built on first use.
   *
   * @return the service descriptor.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AnalyzerServiceFileDescriptorSupplier())
              .addMethod(pingMethod)
              .addMethod(getClasspathInfoMethod)
              .addMethod(configureAnalysisDriverMethod)
              .addMethod(startAnalysisMethod)
              .addMethod(nextAnalysisResultMethod)
              .addMethod(closeAnalysisMethod)
              .addMethod(closeAllMethod)
              .build();
        }
      }
    }
    return result;
  }

  /**
   * The server side of AnalyzerService. Every method answers UNIMPLEMENTED until a subclass
   * overrides it. The methods whose request is an EmptyMessage take no request.
   */
  public abstract static class AnalyzerServiceImplBase implements io.grpc.BindableService {

    public void ping(StreamObserver<EmptyMessage> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(pingMethod, responseObserver);
    }

    public void getClasspathInfo(StreamObserver<AnalyzerState> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getClasspathInfoMethod, responseObserver);
    }

    public void configureAnalysisDriver(
        AnalyzerConfig request, StreamObserver<ErrorReport> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(configureAnalysisDriverMethod, responseObserver);
    }

    public void startAnalysis(
        MethodIdentifiers request, StreamObserver<ErrorResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(startAnalysisMethod, responseObserver);
    }

    public void nextAnalysisResult(
        ErrorResponse request, StreamObserver<AnalysisResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(nextAnalysisResultMethod, responseObserver);
    }

    public void closeAnalysis(ErrorResponse request, StreamObserver<ErrorReport> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(closeAnalysisMethod, responseObserver);
    }

    public void closeAll(StreamObserver<ErrorReport> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(closeAllMethod, responseObserver);
    }

    @java.lang.Override
    public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(pingMethod, ServerCalls.asyncUnaryCall(
              (EmptyMessage request, StreamObserver<EmptyMessage> observer) -> ping(observer)))
          .addMethod(getClasspathInfoMethod, ServerCalls.asyncUnaryCall(
              (EmptyMessage request, StreamObserver<AnalyzerState> observer) -> getClasspathInfo(observer)))
          .addMethod(configureAnalysisDriverMethod, ServerCalls.asyncUnaryCall(this::configureAnalysisDriver))
          .addMethod(startAnalysisMethod, ServerCalls.asyncUnaryCall(this::startAnalysis))
          .addMethod(nextAnalysisResultMethod, ServerCalls.asyncUnaryCall(this::nextAnalysisResult))
          .addMethod(closeAnalysisMethod, ServerCalls.asyncUnaryCall(this::closeAnalysis))
          .addMethod(closeAllMethod, ServerCalls.asyncUnaryCall(
              (EmptyMessage request, StreamObserver<ErrorReport> observer) -> closeAll(observer)))
          .build();
    }
  }

  /**
   * Creates a new ListenableFuture-style stub; its callers build each call from the stub's channel
   * and call options.
   */
  public static AnalyzerServiceFutureStub newFutureStub(io.grpc.Channel channel) {
    return AnalyzerServiceFutureStub.newStub(AnalyzerServiceFutureStub::new, channel);
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AnalyzerService.
   */
  public static final class AnalyzerServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AnalyzerServiceFutureStub> {
    private AnalyzerServiceFutureStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AnalyzerServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyzerServiceFutureStub(channel, callOptions);
    }
  }

  /** Gives reflection tools access to the proto schema. */
  static class AnalyzerServiceFileDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return AnalysisResultProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("AnalyzerService");
    }
  }

  static final class AnalyzerServiceMethodDescriptorSupplier
      extends AnalyzerServiceFileDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    AnalyzerServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }
}
