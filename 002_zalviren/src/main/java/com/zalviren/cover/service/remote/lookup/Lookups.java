package com.zalviren.cover.service.remote.lookup;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.client.message.ClassNameRequest;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.MethodList;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.ResultJsonMessage;

import io.grpc.stub.ClientCalls;

import java.io.IOException;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * The look-ups the analyzer service makes back into the plug-in over the monitoring channel: the
 * plug-in's monitoring server answers them from its {@link TestabilityLookup}, the service's client
 * asks them.
 */
public final class Lookups {
  private Lookups() {}

  /** Helper functions for adapting data to/from gRPC message types. */
  public interface ResultAdapters {
    /**
     * Returns the default instance both when no message exists and when JSON conversion throws
     * IOException, so callers cannot tell the two apart.
     */
    static ResultJsonMessage fetchResult(
        TestabilityLookup indexService,
        MethodReference methodInput) {
      return indexService
          .findTestabilityMessage(Member.of(
              methodInput.getClassName(),
              methodInput.getMethodName(),
              methodInput.getMethodDescriptor()))
          .map(
              message -> {
                try {
                  return ResultJsonMessage.newBuilder()
                      .setResultJson(message.jsonOf())
                      .build();
                } catch (Exception e) {
                  // The serializer throws its IOException undeclared (@SneakyThrows).
                  if (!(e instanceof IOException)) {
                    throw e;
                  }
                  return ResultJsonMessage.getDefaultInstance();
                }
              })
          .orElse(ResultJsonMessage.getDefaultInstance());
    }

    static MethodList fetchMethods(
        TestabilityLookup indexService,
        ClassNameRequest classInput) {
      final Set<Member> memberSet = indexService.findMethods(classInput.getClassName());
      // The Iterable lambda builds a fresh lazy iterator on each call. Messages follow memberSet's
      // iteration order.
      return MethodList.newBuilder()
          .addAllMethods(
              () -> memberSet.stream()
                  .map(
                      member ->
                          MethodReference.newBuilder()
                              .setClassName(member.getClassName())
                              .setMethodName(member.getMethodName())
                              .setMethodDescriptor(member.getDescriptor())
                              .build())
                  .iterator())
          .build();
    }
  }

  /** Helper functions for adapting data to/from gRPC message types. */
  public interface MethodLookup {
    /**
     * Rethrows the checked exceptions of get() without declaring them. get() blocks with no
     * timeout.
     */
    @SneakyThrows
    static Set<Member> lookupMethods(ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub stub, String classInput) {
      final ClassNameRequest indexServiceInput =
          ClassNameRequest.newBuilder().setClassName(classInput).build();
      final MethodList indexServiceResult =
          ClientCalls.futureUnaryCall(
                  stub.getChannel()
                      .newCall(
                          ClientCallbackServiceGrpc.getGetFactoriesMethod(),
                          stub.getCallOptions()),
                  indexServiceInput)
              .get();

      // The linked set keeps the server's order and drops duplicate members.
      return indexServiceResult.getMethodsList().stream()
          .map(member -> Member.of(member.getClassName(), member.getMethodName(), member.getMethodDescriptor()))
          .collect(CollectorUtils.toLinkedSet());
    }
  }
}
