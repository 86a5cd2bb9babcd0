package com.zalviren.analysis.constraints.reflect;

import com.zalviren.classinfo.ClassRepository;
import com.zalviren.provenance.ProvenanceAnalyzer;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.a.a.c.graph.AbstractValueGenerator;
import com.zalviren.a.a.c.graph.CallTreeSummarizer;
import com.zalviren.a.a.c.graph.EffectCallTree;
import com.zalviren.a.a.c.graph.MethodCall;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.engine.ReleasableCloseable;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Derives argument constraints for a method from a provenance analysis of its declaring class.
 * Results are cached per class and per method.
 */
public class MethodConstraintSolver implements ReleasableCloseable {

  private static final Logger LOG = LogSupport.getLogger(MethodConstraintSolver.class);

  /**
   * Class analyses keyed by class name, at most 200 at once. releaseAll empties this cache.
   */
  private final Cache<String, ProvenanceAnalyzer> summaryCache = CacheBuilder
      .newBuilder()
      .concurrencyLevel(1)
      .maximumSize(200)
      .build();

  private final ClassRepository classLoaderSupplier;

  public MethodConstraintSolver(Supplier<? extends ClassLoader> classLoaderSupplier) {
    this(new ClassRepository(classLoaderSupplier));
  }

  private MethodConstraintSolver(ClassRepository classLoaderSupplier) {
    this.classLoaderSupplier = classLoaderSupplier;
  }

  @Override
  public int releaseAll() {
    // The cache size plus the repository's released count, clamped to int range.
    int total = (int) Math.min(summaryCache.size() + classLoaderSupplier.releaseAll(), Integer.MAX_VALUE);
    summaryCache.invalidateAll();
    return total;
  }

  /**
   * Per-solver memos that releaseAll does not clear. A null value marks work that was started or
   * that yielded no result.
   */
  private final Map<ClassName, ProvenanceAnalyzer> classSummaries = new LinkedHashMap<>();
  private final Map<MethodSignature, ArgumentConstraints> methodSummaries = new LinkedHashMap<>();

  public final Optional<ArgumentConstraints> solveMethod(MethodSignature signature,
      Budget budget,
      Function<MethodSignature, Optional<FieldReference>> constantFields) {
    return SafeExecutor.run(() -> {
      // The null placeholder goes in first, so containsKey is already true while analysis runs.
      // Each class is therefore attempted at most once per solver.
      if (!classSummaries.containsKey(signature.getClassNameAsClassName())) {
        classSummaries.put(signature.getClassNameAsClassName(), null);
        // The shared cache lets an analysis that is still cached be reused without running
        // analyze again.
        ProvenanceAnalyzer summary = summaryCache.getIfPresent(signature.className);
        if (summary == null) {
          ClassName className = signature.getClassNameAsClassName();
          summary = this.classLoaderSupplier.findClass(className.getBinaryClassName())
              .map(classNode -> ProvenanceAnalyzer.analyze(classNode, budget, classLoaderSupplier))
              .orElse(null);
          if (summary != null) {
            summaryCache.put(signature.className, summary);
          }
        }
        classSummaries.put(signature.getClassNameAsClassName(), summary);
      }
      ProvenanceAnalyzer providedAnalysis = classSummaries
          .get(signature.getClassNameAsClassName());
      // providedAnalysis is null when the class analysis gave nothing.
      if (providedAnalysis == null) {
        return Optional.empty();
      }
      return Optional.ofNullable(summarizeMethod(providedAnalysis, signature, constantFields));
    }, AbsorbLinkageErrors::run, Optional.empty());
  }

  /** Find a preexisting solution for the given method, but do not compute a new solution.
   *
   * @param signature The method signature that we are looking for.
   * @param constantFields The function that maps method signatures to the constant fields for those methods
   * @return the constraint solutions for the method signature if they exist.
   *         Otherwise return nothing
   */
  public final Optional<ArgumentConstraints> findSolution(MethodSignature signature,
      Function<MethodSignature, Optional<FieldReference>> constantFields) {
    // Looks only in the shared cache and never starts an analysis, so a class evicted from it
    // yields empty.
    ProvenanceAnalyzer cachedEntry = summaryCache.getIfPresent(signature.className);
    if (cachedEntry == null) {
      // method's class not analyzed yet
      return Optional.empty();
    }
    return Optional.ofNullable(summarizeMethod(cachedEntry, signature, constantFields));
  }

  private static Set<Effect> mapProvenances(Set<Effect> effect,
      AbstractValueGenerator mapper,
      Budget budget) {
    // Maps each effect to zero or more effects and charges one budget unit per produced effect.
    // Duplicates collapse in the result set.
    return effect
        .stream()
        .map(mapper::accept)
        .flatMap(Collection::stream)
        .peek(provenance -> budget.consume())
        .collect(CollectorUtils.toSet());
  }

  /**
   * This method takes the provenance analysis of a unit passed in, then given the method
   * signature for one of the methods, returns the constraints {@link ArgumentConstraints}
   * for the method.
   *
   * @param analysedMethods The unit under analysis
   * @param signature The method signature that we are looking for
   * @param constantFields The function that maps method signatures to the constant fields for those methods
   *
   * @return null if the method we are looking for cannot be found
   *         within analysedMethods
   */
  @Nullable
  private ArgumentConstraints summarizeMethod(ProvenanceAnalyzer analysedMethods,
                                             MethodSignature signature,
                                             Function<MethodSignature, Optional<FieldReference>> constantFields) {
    // A memo hit may be null, for a method still being summarized or one that failed. Null is
    // returned without recomputing.
    if (methodSummaries.containsKey(signature)) {
      return methodSummaries.get(signature);
    }
    // This placeholder is what a recursive request for the same method sees during the computation
    // below.
    methodSummaries.put(signature, null);
    try {
      Executable executable;
      // Whether the method is static decides the root call shape and the number of argument slots.
      boolean isStatic = Modifier.isStatic((executable = signature.resolve(classLoaderSupplier.getClassLoader())).getModifiers());
      EffectCallTree callTree = EffectCallTree.build(new MethodCall(signature, isStatic), analysedMethods);

      AbstractValueGenerator mapper = CallTreeSummarizer
              .summarize(callTree, analysedMethods);

      Set<Effect> effects = callTree
          .getAllNodes()
          .stream()
          .flatMap(call -> {
            Set<Effect> result;
            // Calls to methods without a summary contribute no effects.
            if (!analysedMethods.hasSummary(call.signature)) {
              result = Collections.emptySet();
            } else {
              AbstractValueGenerator table = new AbstractValueGenerator(call.arguments,
                  analysedMethods.getContext());
              // Effects are rewritten first through a table built from this call's arguments, then
              // through the mapper summarizing the whole call tree.
              result = mapProvenances(
                  mapProvenances(analysedMethods.getEffects(call.signature), table,
                      analysedMethods.getContext()),
                  mapper, analysedMethods.getContext());
            }
            return result.stream();
          })
          .collect(CollectorUtils.toSet());
      if (LOG.isTraceEnabled()) {
        LOG.trace("Effects of {}:\n{}", signature,
            effects.stream().map(str -> "  * " + str).collect(Collectors.joining("\n")));
      }
      ArgumentConstraints result;
      // instance methods take the receiver as an extra argument
      ConstraintRecorder.applyAll(result = new ArgumentConstraints(executable.getParameterCount() + (isStatic ? 0 : 1)),
          effects,
          classLoaderSupplier.getClassLoader(),
          constantFields);
      methodSummaries.put(signature, result);
    } catch (ReflectionException e) {
      // swallow
    }
    // Returns the stored result, or null when a ReflectionException left the placeholder in place.
    return methodSummaries.get(signature);
  }

}
