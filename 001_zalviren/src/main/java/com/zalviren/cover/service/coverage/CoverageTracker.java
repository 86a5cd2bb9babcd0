/*
 * One growing set of covered edges is kept, and each execution is judged by whether it reaches any
 * edge not yet in that set. isNew checks containment against the set, and record merges a result's
 * coverage into it, so calling record after a positive isNew makes later runs with the same edges
 * count as old. The nested interface holds private helpers that turn method signatures and
 * testability messages into gRPC messages. It also declares the name and test generation contract
 * its implementers must supply.
 */
package com.zalviren.cover.service.coverage;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.client.message.ClassNameRequest;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.ResultJsonMessage;
import com.zalviren.fuzztest.engine.ExecutionResult;
import com.zalviren.fuzztest.coverage.TirEvaluator;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import io.grpc.stub.ClientCalls;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Tracks the coverage of an input and classifies inputs which possess interesting coverage vs those
 * which cover no code not already covered.
 */
public class CoverageTracker implements TirEvaluator {
  /**
   * This holds the edges seen across every recorded result. No method here removes from it, so it
   * only grows.
   */
  private final EdgeCoverage edges = new EdgeCoverage();

  @Override
  public boolean isNew(ExecutionResult result) {
    // This is true when at least one edge of the result is missing from the set. For example, a
    // set {a, b} and a result {b, c} give true.
    return !edges.containsAll(result.coverage);
  }

  @Override
  public boolean isEmpty() {
    return edges.isEmpty();
  }

  @Override
  public void record(ExecutionResult result) {
    addEdges(result.coverage);
  }

  /**
   * This returns whatever EdgeCoverage.addAll reports. record discards that value.
   */
  public boolean addEdges(EdgeCoverage coverage) {
    return edges.addAll(coverage);
  }

  @Override
  public String toString() {
    return edges.toString();
  }

  public interface ProtoConverters {
    /**
     * Each MethodReference is built lazily as the returned iterator is consumed, from the
     * signature's class name, method name and descriptor. The order follows the set's iteration
     * order.
     */
    private static Iterator<MethodReference> toMethodIterator(Set<MethodSignature> sign) {
      return sign
          .stream()
          .map(
              it ->
                  MethodReference.newBuilder()
                      .setClassName(it.getClassName())
                      .setMethodName(it.getMethodName())
                      .setMethodDescriptor(it.getDescriptor())
                      .build())
          .iterator();
    }

    private static ResultJsonMessage toTestabilityRequest(TestabilityMessage message) {
      try {
        return ResultJsonMessage.newBuilder()
            .setResultJson(message.jsonOf())
            .build();
      } catch (Exception e) {
        // jsonOf throws its serializer's IOException undeclared (sneaky); anything else goes on.
        if (!(e instanceof IOException)) {
          throw e;
        }
        // On an IOException the default message instance is returned instead of failing the
        // conversion.
        return ResultJsonMessage.getDefaultInstance();
      }
    }

    String getName();

    GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task);
  }
}
