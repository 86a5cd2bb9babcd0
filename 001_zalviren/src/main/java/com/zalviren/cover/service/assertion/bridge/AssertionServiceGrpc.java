package com.zalviren.cover.service.assertion.bridge;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import io.grpc.MethodDescriptor;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * Holds one descriptor per AssertionService method and the base class the server implements.
 * There is no .proto file: the messages are the ones AssertionServiceProto describes.
 */
public final class AssertionServiceGrpc {

  private AssertionServiceGrpc() {}

  /** The full name of the service, the prefix of every method's full name. */
  public static final String SERVICE_NAME = AssertionServiceProto.PACKAGE + ".AssertionService";

  private static final MethodDescriptor<DynamicMessage, DynamicMessage> pingMethod =
      unary("ping", AssertionServiceProto.emptyDescriptor, AssertionServiceProto.emptyDescriptor);
  private static final MethodDescriptor<DynamicMessage, DynamicMessage> getAssertionSuggestionsMethod =
      unary("getAssertionSuggestions", AssertionServiceProto.requestDescriptor,
          AssertionServiceProto.responseDescriptor);

  private static MethodDescriptor<DynamicMessage, DynamicMessage> unary(
      String name, Descriptors.Descriptor request, Descriptors.Descriptor response) {
    return MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, name))
        .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(request)))
        .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(response)))
        .build();
  }

  public static MethodDescriptor<DynamicMessage, DynamicMessage> getPingMethod() {
    return pingMethod;
  }

  public static MethodDescriptor<DynamicMessage, DynamicMessage> getGetAssertionSuggestionsMethod() {
    return getAssertionSuggestionsMethod;
  }

  /** The server side of AssertionService. Every method answers UNIMPLEMENTED until overridden. */
  public abstract static class AssertionServiceImplBase implements io.grpc.BindableService {

    public void ping(StreamObserver<DynamicMessage> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(pingMethod, responseObserver);
    }

    public void getAssertionSuggestions(DynamicMessage request, StreamObserver<DynamicMessage> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getAssertionSuggestionsMethod, responseObserver);
    }

    @java.lang.Override
    public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(SERVICE_NAME)
          .addMethod(pingMethod, ServerCalls.asyncUnaryCall(
              (DynamicMessage request, StreamObserver<DynamicMessage> observer) -> ping(observer)))
          .addMethod(getAssertionSuggestionsMethod, ServerCalls.asyncUnaryCall(this::getAssertionSuggestions))
          .build();
    }
  }
}
