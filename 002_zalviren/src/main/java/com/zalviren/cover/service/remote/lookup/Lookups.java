package com.zalviren.cover.service.remote.lookup;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.client.message.ClassNameRequest;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.MethodList;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.ResultJsonMessage;

import io.grpc.stub.ClientCalls;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * The two ends of the look-ups the analyzer service makes back into the plug-in: the monitoring
 * server answers them from its {@link TestabilityLookup}, the service's client asks them.
 */
public final class Lookups {
  private Lookups() {}

  /** Server side: turns the answers of a {@link TestabilityLookup} into reply messages. */
  public interface ResultAdapters {
    /**
     * Looks up the testability of the requested method.
     *
     * @param analyzer the look-up of the plug-in.
     * @param request the method.
     * @return its testability message as JSON, or the default (blank) reply when there is none.
     */
    static ResultJsonMessage fetchResult(TestabilityLookup analyzer, MethodReference request) {
      Optional<TestabilityMessage> message = analyzer.findTestabilityMessage(
          Member.of(request.getClassName(), request.getMethodName(), request.getMethodDescriptor()));
      return message
          .map(it -> ResultJsonMessage.newBuilder().setResultJson(it.jsonOf()).build())
          .orElse(ResultJsonMessage.getDefaultInstance());
    }

    /**
     * Looks up the methods of the requested class.
     *
     * @param analyzer the look-up of the plug-in.
     * @param request the class.
     * @return the methods found, in the look-up's order.
     */
    static MethodList fetchMethods(TestabilityLookup analyzer, ClassNameRequest request) {
      return MethodList.newBuilder()
          .addAllMethods(analyzer.findMethods(request.getClassName()).stream()
              .map(it -> MethodReference.newBuilder()
                  .setClassName(it.getClassName())
                  .setMethodName(it.getMethodName())
                  .setMethodDescriptor(it.getDescriptor())
                  .build())
              .collect(Collectors.toList()))
          .build();
    }
  }

  /** Client side: asks the monitoring server for the methods of a class. */
  public interface MethodLookup {
    /**
     * Blocks until the server answers; a failed call is rethrown unchecked.
     *
     * @param stub the stub of the monitoring server.
     * @param name the class name.
     * @return the methods of the class.
     */
    @SneakyThrows
    static Set<Member> lookupMethods(
        ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub stub, String name) {
      return ClientCalls.futureUnaryCall(
              stub.getChannel()
                  .newCall(ClientCallbackServiceGrpc.getGetFactoriesMethod(), stub.getCallOptions()),
              ClassNameRequest.newBuilder().setClassName(name).build())
          .get()
          .getMethodsList()
          .stream()
          .map(it -> Member.of(it.getClassName(), it.getMethodName(), it.getMethodDescriptor()))
          .collect(Collectors.toCollection(LinkedHashSet::new));
    }
  }
}
