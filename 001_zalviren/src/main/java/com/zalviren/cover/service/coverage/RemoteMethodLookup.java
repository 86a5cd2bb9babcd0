package com.zalviren.cover.service.coverage;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.service.client.message.ClassNameRequest;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;

import io.grpc.stub.ClientCalls;

import java.util.Set;

import lombok.SneakyThrows;

/**
 * Asks the plug-in's monitoring server for the methods of a class.
 */
public interface RemoteMethodLookup {

  @SneakyThrows
  static Set<MethodSignature> fetchMethods(
      ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub stub, String className) {
    // Blocks on get() until the reply arrives. @SneakyThrows rethrows the checked
    // InterruptedException and ExecutionException without declaring them.
    return ClientCalls.futureUnaryCall(
            stub.getChannel()
                .newCall(ClientCallbackServiceGrpc.getGetFactoriesMethod(), stub.getCallOptions()),
            ClassNameRequest.newBuilder().setClassName(className).build())
        .get()
        .getMethodsList()
        .stream()
        .map(
            it -> MethodSignature.of(it.getClassName(), it.getMethodName(), it.getMethodDescriptor()))
        .collect(CollectorUtils.toSet());
  }
}
