/*
 * Describes a gRPC service with five unary calls (sendPort, log, ping, getTestability and
 * getFactories) and provides both the server and the client end of it. Each call has a static
 * getter that builds its MethodDescriptor on first use and caches it in a volatile field. The
 * server base class, its bindService routing and the client future stub all fetch descriptors
 * through these getters, so both sides share one method name and one pair of marshallers per call.
 * Messages are marshalled with protobuf through ProtoUtils, and the nested supplier classes tie
 * each descriptor back to the service definition held in ClientCallbackProto.
 */
package com.zalviren.cover.service.client.message;

public final class ClientCallbackServiceGrpc {

  /**
   * The class holds only static members and nested types, so it is never instantiated.
   */
  private ClientCallbackServiceGrpc() {}

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.PortMessage,
      com.zalviren.cover.service.client.message.EmptyMessage> getSendPortMethod;

  /**
   * Returns the descriptor for sendPort, which takes a PortMessage and answers with an
   * EmptyMessage. The fullMethodName in the annotation and the name built below must give the same
   * string.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService/sendPort",
      requestType = com.zalviren.cover.service.client.message.PortMessage.class,
      responseType = com.zalviren.cover.service.client.message.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.PortMessage,
      com.zalviren.cover.service.client.message.EmptyMessage> getSendPortMethod() {
    // The volatile field is read once into this local, so the common path costs a single volatile
    // read and returns exactly the value it checked.
    io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.PortMessage, com.zalviren.cover.service.client.message.EmptyMessage> getSendPortMethod;
    // Double-checked locking: the unsynchronized check serves every call after the first. The
    // second check inside the lock keeps two racing threads from each building and publishing
    // their own descriptor. The lock is the class object, which all five getters share.
    if ((getSendPortMethod = ClientCallbackServiceGrpc.getSendPortMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getSendPortMethod = ClientCallbackServiceGrpc.getSendPortMethod) == null) {
          // Writing the volatile field publishes a fully built descriptor, so any thread that
          // later sees it non-null also sees all its settings. generateFullMethodName joins the
          // service and the method with a slash, giving ".../ClientCallbackService/sendPort".
          // Marshallers built from default instances write with the message's writeTo and read
          // with its parser.
          ClientCallbackServiceGrpc.getSendPortMethod = getSendPortMethod =
              io.grpc.MethodDescriptor.<com.zalviren.cover.service.client.message.PortMessage, com.zalviren.cover.service.client.message.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService", "sendPort"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.PortMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("sendPort"))
              .build();
        }
      }
    }
    return getSendPortMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.SerializedEvent,
      com.zalviren.cover.service.client.message.EmptyMessage> getLogMethod;

  /**
   * Returns the descriptor for log, which takes a SerializedEvent and answers with an
   * EmptyMessage. It uses the same double-checked caching as sendPort, with its own field, so the
   * descriptor is built at most once.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService/log",
      requestType = com.zalviren.cover.service.client.message.SerializedEvent.class,
      responseType = com.zalviren.cover.service.client.message.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.SerializedEvent,
      com.zalviren.cover.service.client.message.EmptyMessage> getLogMethod() {
    io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.SerializedEvent, com.zalviren.cover.service.client.message.EmptyMessage> getLogMethod;
    if ((getLogMethod = ClientCallbackServiceGrpc.getLogMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getLogMethod = ClientCallbackServiceGrpc.getLogMethod) == null) {
          ClientCallbackServiceGrpc.getLogMethod = getLogMethod =
              io.grpc.MethodDescriptor.<com.zalviren.cover.service.client.message.SerializedEvent, com.zalviren.cover.service.client.message.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService", "log"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.SerializedEvent.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("log"))
              .build();
        }
      }
    }
    return getLogMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.EmptyMessage,
      com.zalviren.cover.service.client.message.EmptyMessage> getPingMethod;

  /**
   * Returns the descriptor for ping. Both its request and its response are EmptyMessage, so the
   * marshallers carry only unknown fields, if there are any.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService/ping",
      requestType = com.zalviren.cover.service.client.message.EmptyMessage.class,
      responseType = com.zalviren.cover.service.client.message.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.EmptyMessage,
      com.zalviren.cover.service.client.message.EmptyMessage> getPingMethod() {
    io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.EmptyMessage, com.zalviren.cover.service.client.message.EmptyMessage> getPingMethod;
    if ((getPingMethod = ClientCallbackServiceGrpc.getPingMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getPingMethod = ClientCallbackServiceGrpc.getPingMethod) == null) {
          ClientCallbackServiceGrpc.getPingMethod = getPingMethod =
              io.grpc.MethodDescriptor.<com.zalviren.cover.service.client.message.EmptyMessage, com.zalviren.cover.service.client.message.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService", "ping"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("ping"))
              .build();
        }
      }
    }
    return getPingMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.MethodReference,
      com.zalviren.cover.service.client.message.ResultJsonMessage> getTestabilityMethod;

  /**
   * Returns the descriptor for getTestability, which takes a MethodReference and answers with a
   * ResultJsonMessage. The name passed to the supplier is the proto method name "getTestability",
   * not the Java getter name.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService/getTestability",
      requestType = com.zalviren.cover.service.client.message.MethodReference.class,
      responseType = com.zalviren.cover.service.client.message.ResultJsonMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.MethodReference,
      com.zalviren.cover.service.client.message.ResultJsonMessage> getTestabilityMethod() {
    io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.MethodReference, com.zalviren.cover.service.client.message.ResultJsonMessage> getTestabilityMethod;
    if ((getTestabilityMethod = ClientCallbackServiceGrpc.getTestabilityMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getTestabilityMethod = ClientCallbackServiceGrpc.getTestabilityMethod) == null) {
          ClientCallbackServiceGrpc.getTestabilityMethod = getTestabilityMethod =
              io.grpc.MethodDescriptor.<com.zalviren.cover.service.client.message.MethodReference, com.zalviren.cover.service.client.message.ResultJsonMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService", "getTestability"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.MethodReference.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.ResultJsonMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("getTestability"))
              .build();
        }
      }
    }
    return getTestabilityMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.ClassNameRequest,
      com.zalviren.cover.service.client.message.MethodList> getFactoriesMethod;

  /**
   * Returns the descriptor for getFactories, which takes a ClassNameRequest and answers with a
   * MethodList. Its cache field is getFactoriesMethod, while the getter is getGetFactoriesMethod;
   * bindService and the default handler call it by the getter name.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService/getFactories",
      requestType = com.zalviren.cover.service.client.message.ClassNameRequest.class,
      responseType = com.zalviren.cover.service.client.message.MethodList.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.ClassNameRequest,
      com.zalviren.cover.service.client.message.MethodList> getGetFactoriesMethod() {
    io.grpc.MethodDescriptor<com.zalviren.cover.service.client.message.ClassNameRequest, com.zalviren.cover.service.client.message.MethodList> getFactoriesMethod;
    if ((getFactoriesMethod = ClientCallbackServiceGrpc.getFactoriesMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getFactoriesMethod = ClientCallbackServiceGrpc.getFactoriesMethod) == null) {
          ClientCallbackServiceGrpc.getFactoriesMethod = getFactoriesMethod =
              io.grpc.MethodDescriptor.<com.zalviren.cover.service.client.message.ClassNameRequest, com.zalviren.cover.service.client.message.MethodList>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService", "getFactories"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.ClassNameRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zalviren.cover.service.client.message.MethodList.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("getFactories"))
              .build();
        }
      }
    }
    return getFactoriesMethod;
  }

  /**
   * The server side of ClientCallbackService, run by the plug-in's monitoring server. Every method
   * answers UNIMPLEMENTED until a subclass overrides it; ping takes no request.
   */
  public abstract static class ClientCallbackServiceImplBase implements io.grpc.BindableService {

    /**
     * asyncUnimplementedUnaryCall closes the call through responseObserver with an UNIMPLEMENTED
     * status that names the full method. An override must finish the unary call itself, by calling
     * onNext and then onCompleted, or by calling onError.
     */
    public void sendPort(PortMessage request, io.grpc.stub.StreamObserver<EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSendPortMethod(), responseObserver);
    }

    public void log(SerializedEvent request, io.grpc.stub.StreamObserver<EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getLogMethod(), responseObserver);
    }

    /**
     * Unlike the other handlers, this one receives no request object. bindService below drops the
     * EmptyMessage that arrives on the wire before calling it.
     */
    public void ping(io.grpc.stub.StreamObserver<EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getPingMethod(), responseObserver);
    }

    public void getTestability(
        MethodReference request, io.grpc.stub.StreamObserver<ResultJsonMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getTestabilityMethod(), responseObserver);
    }

    public void getFactories(
        ClassNameRequest request, io.grpc.stub.StreamObserver<MethodList> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetFactoriesMethod(), responseObserver);
    }

    /**
     * Builds the table the server routes by, pairing each descriptor with a handler that forwards
     * to this instance's overridable method. The method is final, so subclasses change only the
     * handlers, never the routing. The builder's service name must equal the one inside every
     * descriptor, otherwise addMethod rejects the method. For ping, the adapter lambda ignores the
     * request and passes only the observer.
     */
    @java.lang.Override
    public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition
          .builder("com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService")
          .addMethod(getSendPortMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(this::sendPort))
          .addMethod(getLogMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(this::log))
          .addMethod(getPingMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(
              (EmptyMessage request, io.grpc.stub.StreamObserver<EmptyMessage> observer) -> ping(observer)))
          .addMethod(getTestabilityMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(this::getTestability))
          .addMethod(getGetFactoriesMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(this::getFactories))
          .build();
    }
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ClientCallbackServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The factory lets AbstractStub create instances through the stub's private constructor.
    io.grpc.stub.AbstractStub.StubFactory<ClientCallbackServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ClientCallbackServiceFutureStub>() {
        @java.lang.Override
        public ClientCallbackServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ClientCallbackServiceFutureStub(channel, callOptions);
        }
      };
    // The stub starts with default CallOptions. Later calls such as withDeadline produce copies
    // through build below.
    return ClientCallbackServiceFutureStub.newStub(factory, channel);
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ClientCallbackService
   */
  public static final class ClientCallbackServiceFutureStub extends io.grpc.stub.AbstractFutureStub<ClientCallbackServiceFutureStub> {
    private ClientCallbackServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's with* methods call this to copy the stub onto the same channel with changed
     * CallOptions. Returning this type keeps chained calls typed as the future stub.
     */
    @java.lang.Override
    protected ClientCallbackServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ClientCallbackServiceFutureStub(channel, callOptions);
    }

    /**
     * ping is the only call this stub exposes. The returned future completes with the server's
     * EmptyMessage, or fails when the call ends with a non-OK status.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.zalviren.cover.service.client.message.EmptyMessage> ping(
        com.zalviren.cover.service.client.message.EmptyMessage request) {
      // Each invocation creates a new ClientCall from the stub's channel and current options, so a
      // deadline set on the stub applies to every ping.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getPingMethod(), getCallOptions()), request);
    }
  }

  /**
   * Supplies protobuf descriptors for reflection. The file descriptor comes from
   * ClientCallbackProto, and the service is looked up in it by the exact name
   * "ClientCallbackService".
   */
  static abstract class ClientCallbackServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ClientCallbackServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return ClientCallbackProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("ClientCallbackService");
    }
  }

  /**
   * Each getter above creates one instance with its proto method name. The lookup is deferred
   * until getMethodDescriptor is called.
   */
  static final class ClientCallbackServiceMethodDescriptorSupplier
      extends ClientCallbackServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ClientCallbackServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // findMethodByName needs the proto name exactly, for example "getFactories", and returns
      // null for a name the service does not declare.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }
}
