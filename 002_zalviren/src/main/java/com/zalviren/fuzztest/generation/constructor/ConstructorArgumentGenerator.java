/*
 * Supplies inputs for a class type by finding calls the call builder reports for that type and
 * asking the constructor finder for the executables, constructors or methods, that go with each
 * call. Each executable's generic signature is fitted to the wanted type, and the resulting
 * MethodType goes to the candidate collector, which builds the actual input. generate first
 * rejects types it does not build this way and throws when nothing is found. generateForType
 * starts from calls returning the target type and returns an empty list instead. Both cap the
 * search at 15 call candidates and maxResults solutions and rank the survivors by descending
 * weight.
 */
package com.zalviren.fuzztest.generation.constructor;

import com.zalviren.analysis.AnalysisResult;
import com.zalviren.cover.commons.reflect.ClassDescription;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.Candidate;
import com.zalviren.cover.generation.CandidateCollector;
import com.zalviren.cover.generation.GenerationOptions;
import com.zalviren.cover.generation.GenerationRequest;
import com.zalviren.cover.generation.InputGenerator;
import com.zalviren.cover.generation.WeightedInput;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.fuzztest.generation.CallBuilder;
import com.zalviren.fuzztest.generation.CallCandidate;
import com.zalviren.fuzztest.generation.ConstructorCandidate;
import com.zalviren.fuzztest.generation.ConstructorFinder;
import com.zalviren.fuzztest.generation.SearchOptions;
import com.zalviren.fuzztest.generation.filter.ClassFilters;
import com.zalviren.tir.filter.TypeExclusions;
import com.zalviren.tir.types.ClassInfo;
import com.zalviren.tir.types.Types;
import com.zalviren.tir.types.inference.CompatibilityConstraint;
import com.zalviren.tir.types.inference.ConstraintSolver;
import com.zalviren.tir.types.inference.InferenceVariable;
import com.zalviren.tir.types.inference.SolverSettings;
import com.zalviren.tir.types.inference.UpperBoundConstraint;
import com.zalviren.tir.types.inference.model.ClassType;
import com.zalviren.tir.types.inference.model.GenericType;
import com.zalviren.tir.types.inference.model.MethodType;
import com.zalviren.tir.types.inference.model.Substitution;
import com.zalviren.tir.types.inference.model.TirType;
import com.zalviren.tir.types.inference.model.VariableType;
import com.zalviren.tir.types.inference.model.WildcardType;
import com.zalviren.tir.types.resolution.MethodTypeFactory;
import com.zalviren.tir.types.resolution.TypeContext;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ConstructorArgumentGenerator implements InputGenerator {
  private static final Logger LOG = LogSupport.getLogger(ConstructorArgumentGenerator.class);
  /**
   * Starting weight in wrapCandidates; later candidates get one less each.
   */
  private final int MAX_CANDIDATES = 3;

  private final TypeContext typeRef;
  private final CandidateCollector candidateCollector;
  private final AnalysisResult memberMatcher;
  private final ConstructorFinder constructorFinder;
  private final MethodTypeFactory typeFactory;
  private final CallBuilder callBuilder;
  /**
   * When null, generate performs no exclusion check.
   */
  @Nullable private final TypeExclusions exclusion;

  private int maxResults = 3;
  /**
   * Classes generate declines outright, alongside primitives, enums, arrays, collections, maps and
   * java.util.function types.
   */
  private static final List<Class<?>> SIMPLE_TYPES =
      Arrays.asList(
          Object.class,
          String.class,
          Pattern.class,
          Path.class,
          File.class,
          URI.class,
          URL.class
      );

  /**
   * The finder, the type factory and the call builder are all created from the same class loader
   * and analysis result, so every executable they hand around resolves against one class world.
   * originalSdkVersion is only forwarded to the MethodTypeFactory.
   */
  public ConstructorArgumentGenerator(
      int maxResults,
      AnalysisResult memberMatcher,
      TypeContext typeRef,
      @Nullable TypeExclusions exclusion,
      CandidateCollector candidateCollector,
      String originalSdkVersion) {

    this.maxResults = maxResults;
    this.memberMatcher = memberMatcher;
    this.typeRef = typeRef;
    this.exclusion = exclusion;
    this.candidateCollector = candidateCollector;

    this.constructorFinder = new ConstructorFinder(memberMatcher, typeRef.getClassLoader());
    this.typeFactory = new MethodTypeFactory(originalSdkVersion, typeRef.getClassLoader(), memberMatcher);
    this.callBuilder = new DefaultCallBuilder(this.typeRef, this.memberMatcher, this.typeFactory);
  }

  // Resolves the method type of the executable against the given return type
  private static Optional<MethodType> resolveExecutable(
      TirType targetType, Executable executableCandidate) {
    InferenceVariable variable = new InferenceVariable();
    ConstraintSolver resolver = new ConstraintSolver(SolverSettings.defaults());

    // Match the return type of the candidate
    resolver.add(
        new CompatibilityConstraint(
            TirType.fromReflectType(executableCandidate.getAnnotatedReturnType().getType()),
            targetType));

    // Bound the variable by the declaring class
    resolver.add(
        new UpperBoundConstraint(
            new VariableType(variable), TirType.of(executableCandidate.getDeclaringClass())));

    Optional<Substitution> result = resolver.solve();
    if (!result.isPresent()) {
      return Optional.empty();
    }

    Map<?, ? extends TirType> resolvedMap = result.get().asMap();
    return Optional.of(
        MethodType.instantiate(
            executableCandidate,
            (ClassType) resolvedMap.get(variable),
            Stream.of(executableCandidate.getTypeParameters())
                .map(resolvedMap::get)
                .map(p -> p == null || p.equals(WildcardType.UNBOUNDED) ? Types.OBJECT : p)
                .collect(Collectors.toList())));
  }

  @Override
  public final List<WeightedInput> generate(
      GenericType Type, GenerationRequest q) {
    if (exclusion != null && exclusion.isExcluded(Type, false)) {
      return Collections.emptyList();
    }

    // Any type without a backing class gets null here and is rejected below.
    Class cls = (Class) Type.toClass().orElse(null);

    // Also rejects classes that ReflectionUtils.toPrimitive maps to a primitive, and non-public
    // classes that ClassFilters excludes.
    if (cls == null
        || cls.isPrimitive()
        || ReflectionUtils.toPrimitive(cls).isPrimitive()
        || SIMPLE_TYPES.contains(cls)
        || cls.isEnum()
        || cls.isArray()
        || Collection.class.isAssignableFrom(cls)
        || Map.class.isAssignableFrom(cls)
        || ClassNames.packageName(cls.getName()).equals("java.util.function")
        || (!ReflectionUtils.isPublic(cls) && ClassFilters.isExcluded(cls))) {
      // cannot find the actual class or is not a normal java class or is primitive, enum, array,
      // collection, map, function. Cannot generate
      return Collections.emptyList();
    }

    GenerationOptions typeGenerationOpts = createTypeOptions(q);
    SearchOptions searchOpts = createSearchOptions(q);

    // First find usable methods
    List<CallCandidate> methodCandidates =
        this.callBuilder.findCalls(Type, searchOpts);

    List<Candidate> result =
        methodCandidates.stream()
            // filter out hidden methods
            .filter(candidateWithContext -> !Types.isHidden(candidateWithContext.member))
            .limit(15)
            .flatMap(
                candidateWithContext -> {
                  List<Candidate> solutions = new ArrayList<>();
                  // find constructors matching this method
                  List<ConstructorCandidate> constructorCandidates =
                      this.constructorFinder.find(candidateWithContext.member, q.getVisibility());
                  // At most one solution is kept per executable, the collector's first.
                  for (ConstructorCandidate candidate : constructorCandidates) {
                    // matching the generic type of the constructor return
                    Executable resolvedExecutable = candidate.reference.resolve(typeRef.getClassLoader());
                    // For a constructor, the declaring class is parameterized by the requested
                    // class type and a method type is built for it. For a method, the requested
                    // type is viewed as the method's return class and the signature is solved
                    // against that view. Methods returning Optional are skipped. Requested types
                    // that are not ClassType resolve to nothing.
                    Optional<MethodType> resolvedTarget =
                        Type instanceof ClassType
                            ? resolvedExecutable instanceof Constructor
                            ? Optional.ofNullable(Types
                                    .parameterize(
                                        resolvedExecutable.getDeclaringClass(), (ClassType) Type))
                            .map(
                                given -> {
                                  ClassInfo classTypeToGenarate = Types.toClassInfo((TirType) given);
                                  return this.typeFactory.create(classTypeToGenarate, resolvedExecutable);
                                })
                            : ((ClassType) Type).getRawClass().equals(Optional.class)
                            ? Optional.empty()
                            : Optional.ofNullable(
                                    ((ClassType) Type)
                                        .getTypeInfo()
                                        .resolveSupertype(((Method) resolvedExecutable).getReturnType()))
                                .map(TirType::of)
                                .flatMap(
                                    given -> resolveExecutable((TirType) given, resolvedExecutable))
                            : Optional.empty();
                    if (resolvedTarget.isPresent()) {
                      Optional<Candidate> solution =
                          candidateCollector
                              .collect((MethodType) resolvedTarget.get(), typeGenerationOpts)
                              .stream()
                              .findFirst();
                      if (solution.isPresent()) {
                        solutions.add(solution.get());
                      }
                    }
                  }

                  return solutions.stream();
                })
            .limit(maxResults)
            .collect(Collectors.toList());

    // generate treats an empty result as an error and reports the class, or a placeholder
    // description when there is no class.
    if (result.isEmpty()) {
      throw new BaseException(
          new NoSuitableConstructorMessage(
              Type.toClass()
                  .map(ClassDescription::of)
                  .orElse(new ClassDescription("", "Unknown type: " + Type))));
    }

    return wrapCandidates(result);
  }

  /**
   * Weights follow list order starting at MAX_CANDIDATES, so three solutions get 3, 2 and 1, and a
   * fourth and fifth would get 0 and -1.
   */
  private List<WeightedInput> wrapCandidates(List<Candidate> solutions) {
    List<WeightedInput> result = new ArrayList<>();
    int weight = MAX_CANDIDATES;
    for (Candidate candidate : solutions) {
      result.add(new WeightedInput(candidate.input, weight--, this));
    }

    return result;
  }

  /**
   * Depth, target and context are forwarded from the request unchanged, and fallback is enabled
   * for the argument collector.
   */
  private static GenerationOptions createTypeOptions(GenerationRequest q) {
    return GenerationOptions.builder(q.getDepth(), q.getTarget())
        .withContext(q.getContext())
        .allowFallback(true)
        .build();
  }

  /**
   * The request's limit becomes the search limit for findCalls and findCallsReturning.
   */
  private static SearchOptions createSearchOptions(GenerationRequest query) {
    return SearchOptions.builder(query.getTarget())
        .withLimit(query.getLimit())
        .withContext(query.getContext())
        .build();
  }

  /**
   * Unlike generate, this applies no exclusion or simple-type filter and returns an empty list
   * instead of throwing when nothing fits. Every executable is solved against the erased target,
   * for example List for List<String>, whether it is a constructor or a method.
   */
  @Override
  public final List<WeightedInput> generateForType(
      TirType targetType, GenerationRequest q) {

    GenerationOptions typeGenerationOpts = createTypeOptions(q);
    SearchOptions searchOpts = createSearchOptions(q);

    // First find usable methods
    List<CallCandidate> methodCandidates =
        this.callBuilder.findCallsReturning(targetType, searchOpts);

    List<Candidate> result =
        methodCandidates.stream()
            // filter out hidden methods
            .filter(candidateWithContext -> !Types.isHidden(candidateWithContext.member))
            .limit(15)
            .flatMap(
                candidateWithContext -> {
                  List<Candidate> solutions = new ArrayList<>();
                  // find constructors matching this method
                  List<ConstructorCandidate> constructorCandidates =
                      this.constructorFinder.find(candidateWithContext.member, q.getVisibility());
                  for (ConstructorCandidate candidate : constructorCandidates) {
                    // matching the generic type of the constructor return
                    Executable resolvedExecutable = candidate.reference.resolve(typeRef.getClassLoader());
                    Optional<MethodType> resolvedTarget =
                        resolveExecutable(
                            TirType.of(targetType.getTypeInfo().getErasure()), resolvedExecutable);
                    if (resolvedTarget.isPresent()) {
                      Optional<Candidate> solution =
                          candidateCollector
                              .collect((MethodType) resolvedTarget.get(), typeGenerationOpts)
                              .stream()
                              .findFirst();
                      if (solution.isPresent()) {
                        solutions.add(solution.get());
                      }
                    }
                  }

                  return solutions.stream();
                })
            .limit(maxResults)
            .collect(Collectors.toList());

    return wrapCandidates(result);
  }
}
