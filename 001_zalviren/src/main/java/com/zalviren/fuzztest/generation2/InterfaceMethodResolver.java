/*
 * Wraps another TestInputSource and, for each TIR it returns, tries to append a call to the single
 * candidate method of the last act step's type. findSingleFunctionalMethod decides whether such a
 * method exists by filtering reflected methods through isCandidateMethod. resolveInterfaceCall
 * then binds arguments with ParameterBinder and adds the call's steps and result as a new act
 * step. A TIR whose type has no such method, or whose call cannot be bound, passes through
 * unchanged.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.TypeHierarchy;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Decorator that adds a call to the single functional method of the result of each generated TIR,
 * where the result type has such a method.
 */
public final class InterfaceMethodResolver implements TestInputSource {
  /**
   * Name-and-descriptor keys of Object's methods, so that interface redeclarations such as
   * equals(Object) are not counted as functional methods.
   */
  private static final List<NameAndDescriptor> objectMethods =
      ReflectionUtils.getMethodsSorted(Object.class).stream()
          .map(NameAndDescriptor::fromExecutable)
          .collect(Collectors.toList());

  private final TestInputSource delegate;
  private final ClassLoaderProvider tirFactory;
  private final MemberProvider settings;
  /**
   * Used as the limit of the ObjectRequest when binding arguments for the appended call.
   */
  private final int maxSteps;

  public InterfaceMethodResolver(
      TestInputSource delegate,
      ClassLoaderProvider tirFactory,
      MemberProvider settings,
      int maxSteps) {
    this.delegate = delegate;
    this.tirFactory = tirFactory;
    this.settings = settings;
    this.maxSteps = maxSteps;
  }

  /**
   * Bridge, default, synthetic and static methods are excluded, as is any method that matches an
   * Object method by name and descriptor, such as toString().
   */
  private static boolean isCandidateMethod(Method method) {
    return !(method.isBridge()
        || method.isDefault()
        || method.isSynthetic()
        || Modifier.isStatic(method.getModifiers())
        || objectMethods.contains(NameAndDescriptor.fromExecutable(method)));
  }

  /**
   * Find the single functional method on the given type, or an empty optional if it can not be
   * found.
   *
   * @return the single functional method, or an empty optional
   */
  public static Optional<Method> findSingleFunctionalMethod(Class<?> type) {
    boolean isInterface = type.isInterface();
    // For an interface both sets are the same. For a class, the second set gathers candidates from
    // the interfaces that each class in its hierarchy directly implements, including their
    // inherited public methods. Both sets must hold exactly one method, and the type's own
    // candidate is returned. For example, an interface with one abstract apply method, a default
    // method and a toString redeclaration yields apply.
    Set<Method> somePossibleMethod =
        ReflectionUtils.getMethodsSorted(type).stream()
            .filter(InterfaceMethodResolver::isCandidateMethod)
            .collect(CollectorUtils.toSet());
    Set<Method> actualPossibleMethods =
        isInterface
            ? somePossibleMethod
            : StreamSupport.stream(
                    Spliterators.spliteratorUnknownSize(
                        new TypeHierarchy(type),
                        Spliterator.ORDERED
                            | Spliterator.DISTINCT
                            | Spliterator.NONNULL
                            | Spliterator.IMMUTABLE),
                    false)
                .unordered()
                .map(Class::getInterfaces)
                .flatMap(Arrays::stream)
                .map(Class::getMethods)
                .flatMap(Arrays::stream)
                .filter(InterfaceMethodResolver::isCandidateMethod)
                .collect(CollectorUtils.toSet());
    if (actualPossibleMethods.size() != 1 || somePossibleMethod.size() != 1) {
      return Optional.empty();
    }
    return Optional.of(somePossibleMethod.iterator().next());
  }

  @Override
  public final List<Tir> generateInputs(ReplacementPair pair, int count) {
    // Each delegated TIR is mapped on its own, so the list keeps the delegate's size and order.
    List<Tir> interfaceValues =
        delegate
            .generateInputs(pair, count)
            .stream()
            .map(this::resolveInterfaceCall)
            .collect(Collectors.toList());
    return interfaceValues;
  }

  private Tir resolveInterfaceCall(Tir tir) {
    ActStep actStep = tir.getLastActStep();
    // A result whose type is not a ClassTypeTerm, or whose raw class is unavailable, is returned
    // unchanged.
    if (!(actStep.getType() instanceof ClassTypeTerm)) {
      return tir;
    }
    ClassTypeTerm type = (ClassTypeTerm) actStep.getType();
    Optional<Method> maybeInterfaceMethod =
        type.getOptionalRawClass().flatMap(InterfaceMethodResolver::findSingleFunctionalMethod);
    if (!maybeInterfaceMethod.isPresent()) {
      return tir;
    }
    Method interfaceMethod = maybeInterfaceMethod.get();
    // Each method type parameter is replaced by its first bound, for example <T extends Number>
    // becomes Number, falling back to Object if no bound is listed.
    TypeDescriptor2[] methodTypeParamsExpanded = Arrays.stream(interfaceMethod.getTypeParameters())
        .map(
            t ->
                Arrays.stream(t.getBounds())
                    .findFirst()
                    .map(TypeDescriptor2::ofType)
                    .orElse(TypeTerms.objectType))
        .toArray(TypeDescriptor2[]::new);
    ArgumentFlags argumentFlags = ArgumentFlags.of(interfaceMethod, type, methodTypeParamsExpanded);
    // Binding asks for strict objects of the MUT's defining type, with maxSteps as the request's
    // limit, and applies the binding to the last act step.
    Optional<BlockResult> callInterfaceBlock =
        ParameterBinder.bind(
                settings,
                tirFactory,
                argumentFlags,
                ObjectRequest.builder(maxSteps, tir.getMutType().getDefiningType()).setStrict(true).build())
            .map(binding -> binding.applyTo(actStep));
    if (!callInterfaceBlock.isPresent()) {
      return tir;
    }
    // New lists are built rather than editing the TIR's own. The call's steps follow the existing
    // ones, and its result becomes the last act step, so a later getLastActStep sees the interface
    // call.
    List<Step> steps = new ArrayList<>(tir.getStepList().getSteps());
    steps.addAll(callInterfaceBlock.get().getSteps());
    List<ActStep> actSteps = new ArrayList<>(tir.getActSteps());
    actSteps.add((ActStep) callInterfaceBlock.get().getResult());
    return tir.withSteps(steps).withActSteps(actSteps);
  }
}
