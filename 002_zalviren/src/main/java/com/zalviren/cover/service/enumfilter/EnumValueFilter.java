package com.zalviren.cover.service.enumfilter;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.common.client.index.ClassInput;
import com.zalviren.cover.service.common.client.index.IndexServiceGrpc;
import com.zalviren.cover.service.common.client.index.MethodInput;
import com.zalviren.cover.service.common.client.index.MethodsResult;
import com.zalviren.cover.service.common.client.index.TestabilityResult;
import com.zalviren.fuzztest.value.FuzzValue;
import com.zalviren.fuzztest.value.filter.ValueFilter;

import io.grpc.stub.ClientCalls;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Filtering procedure that handles enum values.
 *
 * <p>Only enum values are accepted; once an enumerator was observed, subsequent instances of
 * that enumerator are rejected.
 */
public class EnumValueFilter implements ValueFilter {

  /**
   * Enumerators remembered so far, in first-seen order. Enum equality is identity, so each
   * constant is stored at most once.
   */
  private final Set<Object> enumValues = new LinkedHashSet<>();

  @Override
  public boolean accepts(FuzzValue v) {
    // Non-enum values, null included, are always rejected.
    if (!isEnumValue(v)) {
      return false;
    }
    // An enumerator is accepted only until remember has stored it.
    return !enumValues.contains(v.value);
  }

  @Override
  public boolean isEmpty() {
    return enumValues.isEmpty();
  }

  @Override
  public void remember(FuzzValue v) {
    // Null is skipped before isEnumValue, which would also reject it.
    if (v.value == null) {
      return;
    }
    if (isEnumValue(v)) {
      enumValues.add(v.value);
    }
  }

  private static boolean isEnumValue(FuzzValue v) {
    if (v.value == null) {
      return false;
    }
    // A constant with its own body has an anonymous subclass as its class, and isEnum() is false
    // for it. Such constants are never accepted or remembered.
    return v.value.getClass().isEnum();
  }

  /** Helper functions for adapting data to/from gRPC message types. */
  public interface ResultAdapters {
    /**
     * Returns the default instance both when no message exists and when JSON conversion throws
     * IOException, so callers cannot tell the two apart.
     */
    static TestabilityResult fetchResult(
        TestabilityLookup indexService,
        MethodInput methodInput) {
      return indexService
          .findTestabilityMessage(Member.of(
              methodInput.getClassName(),
              methodInput.getMethodName(),
              methodInput.getDescriptor()))
          .map(
              message -> {
                try {
                  return TestabilityResult.newBuilder()
                      .setJson(message.jsonOf())
                      .build();
                } catch (IOException e) {
                  return TestabilityResult.getDefaultInstance();
                }
              })
          .orElse(TestabilityResult.getDefaultInstance());
    }

    static MethodsResult fetchMethods(
        TestabilityLookup indexService,
        ClassInput classInput) {
      final Set<Member> memberSet = indexService.findMethods(classInput.getClassName());
      // The Iterable lambda builds a fresh lazy iterator on each call. Messages follow memberSet's
      // iteration order.
      return MethodsResult.newBuilder()
          .addAllMethods(
              () -> memberSet.stream()
                  .map(
                      member ->
                          MethodInput.newBuilder()
                              .setClassName(member.getClassName())
                              .setMethodName(member.getMethodName())
                              .setDescriptor(member.getDescriptor())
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
    static Set<Member> lookupMethods(IndexServiceGrpc.IndexServiceStub stub, String classInput) {
      final ClassInput indexServiceInput =
          ClassInput.newBuilder().setClassName(classInput).build();
      final MethodsResult indexServiceResult =
          ClientCalls.futureUnaryCall(
                  stub.getChannel()
                      .newCall(
                          IndexServiceGrpc.getFindMethodsMethod(),
                          stub.getCallOptions()),
                  indexServiceInput)
              .get();

      // The linked set keeps the server's order and drops duplicate members.
      return indexServiceResult.getMethodsList().stream()
          .map(member -> Member.of(member.getClassName(), member.getMethodName(), member.getDescriptor()))
          .collect(CollectorUtils.toLinkedSet());
    }
  }
}
