/*
 * Offers a concrete class as a generated bean. resolveMembers first requires a concrete,
 * accessible, non-constant type with a no-argument constructor. It then requires a "RequestBody"
 * request, one of the checked annotations on the class, or a simple bean. The setter and adder
 * entries that ruleSource lists for the class's simple name are filtered through isUsableEntry.
 * buildInstance then produces a block that constructs the bean and binds each entry through the
 * delegate. A populated and an unpopulated variant are built on every call, and the request's
 * exact flag decides which of them are returned.
 */
package com.zalviren.fuzztest.constraints;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.stubs.ClassSuitability;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.type.context.TypeContext;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class ConstraintGenerator implements MemberProvider {

  private final ClassInfoIndex ruleSource;
  private final ClassLoaderProvider typeContext;
  private final CandidateProvider delegate;
  private final TypeContext constraintFactory;
  private final int priority;

  static {
    LogSupport.getLogger(ConstraintGenerator.class);
  }

  public ConstraintGenerator(
      ClassInfoIndex ruleSource,
      ClassLoaderProvider typeContext,
      CandidateProvider delegate,
      TypeContext constraintFactory,
      @SuppressWarnings("unused") int basePriority) {
    this.ruleSource = ruleSource;
    this.typeContext = typeContext;
    this.delegate = delegate;
    this.constraintFactory = constraintFactory;
    // The basePriority argument is not read, so the populated bean always ranks 13 and the empty
    // one 12.
    this.priority = 13;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest spec) {
    // Interfaces and abstract classes cannot be constructed, so they get no members.
    if (TypeTerms.isInterfaceOrAbstract(type)) {
      return Collections.emptyList();
    }
    Optional<Class<?>> classOpt = type.getOptionalRawClass();
    // A type with no raw class, or one not accessible for the request's display name, is skipped.
    if (!classOpt.isPresent() || !ruleSource.isAccessibleClass(classOpt.get(), spec.getDisplayName())) {
      return Collections.emptyList();
    }
    // SafeExecutor is given false as the fallback, so a class whose constructors cannot be
    // inspected is treated as lacking a no-argument constructor.
    boolean hasConstructor =
        SafeExecutor.run(
            () -> ReflectionUtils.hasNoArgDeclaredConstructor(classOpt.get()),
            AbsorbLinkageErrors::run,
            false);
    if (!hasConstructor) {
      return Collections.emptyList();
    }
    if (TypeTerms.isConstantType(type)) {
      return Collections.emptyList();
    }

    Class<?> iface;
    // Abstract types were already rejected, so the first test reduces to the request value being
    // "RequestBody". Because && binds tighter than ||, it is one alternative beside the annotation
    // and simple-bean tests.
    if (!TypeTerms.isInterfaceOrAbstract(type)
        && "RequestBody".equals(spec.getValue())
        || ReflectionUtils2.hasAnnotation(
            iface = classOpt.get(), Annotations.FRAMEWORK_NOT_NULL_ANNOTATION)
        || ReflectionUtils2.hasAnnotation(iface, Annotations.FRAMEWORK_NOT_DEFAULT_ANNOTATION)
        || ReflectionUtils2.hasAnnotation(iface, Annotations.FRAMEWORK_RANGE_ANNOTATION)
        || ClassSuitability.isSimpleBean(classOpt.get())) {

      String simpleName = TypeTerms.getSimpleName(type);
      // Setters come first. An adder is merged in only when its value is not already some setter's
      // value, so for a shared field name the setter entry is kept.
      Map<NameAndDescriptor, String> signatures = ruleSource.settersOf(simpleName);
      ruleSource.addersOf(TypeTerms.getSimpleName(type)).entrySet().stream()
          .filter(e -> !signatures.containsValue(e.getValue()))
          .forEach(e -> signatures.put(e.getKey(), e.getValue()));
      Map<NameAndDescriptor, String> filtered =
          signatures.entrySet().stream()
              .filter(e -> isUsableEntry(classOpt.get(), spec, simpleName, e.getKey(), e.getValue()))
              .collect(CollectorUtils.toMap(Map.Entry::getKey, Map.Entry::getValue));
      // Both variants are built even when only the empty one is returned.
      BlockResult result =
          buildInstance(((ClassTypeTerm) type), filtered, spec, constraintFactory);
      BlockResult empty =
          buildInstance(((ClassTypeTerm) type), Collections.emptyMap(), spec, constraintFactory);
      if (spec.getExact()) {
        // Exact requests only get the bean built without any bound members
        return Collections.singletonList(new RankedMember(empty, priority, this));
      } else {
        // Prefer the populated bean, with the empty one ranked just below it
        return Arrays.asList(
            new RankedMember(result, priority, this), new RankedMember(empty, priority - 1, this));
      }
    }

    return Collections.emptyList();
  }

  /**
   * Keeps an entry only if its value is not the placeholder, its executable loads and is
   * accessible for the request. For inherited requests, the named field must also exist and
   * neither it nor the member may carry GeneratedValue.
   */
  private boolean isUsableEntry(
      Class<?> iface, ValueRequest spec, String simpleName, NameAndDescriptor signature, String data) {
    if ("<data>".equals(data)) {
      // Skip entries whose value is the data placeholder
      return false;
    }

    // The signature is qualified with the simple class name and loaded through the class's own
    // loader. An entry that resolves to no executable is dropped.
    Optional<Executable> field = ParameterBinder.loadExecutable(signature.withClassName(simpleName), iface.getClassLoader());
    if (!field.isPresent()) {
      return false;
    }

    if (!ruleSource.isAccessibleMethod(field.get(), spec.getDisplayName())) {
      return false;
    }

    if (spec.getInherited()) {
      // Skip members and fields without annotations or marked as generated values
      if (isGeneratedValueCandidate(field.map(AccessibleObject::getAnnotations).orElse(null))) {
        return false;
      }

      try {
        if (isGeneratedValueCandidate(
            ReflectionUtils2.findField(iface, data).getAnnotations())) {
          return false;
        }
      } catch (Exception ignoredFinding) {
        // findField throws its NoSuchFieldException undeclared
        if (!(ignoredFinding instanceof NoSuchFieldException)) {
          throw ignoredFinding;
        }
        // Without the field the entry cannot be checked for generated values, so it is rejected.
        return false;
      }
    }

    return true;
  }

  /**
   * Returns true for a null array or when any annotation type is named
   * javax.persistence.GeneratedValue. Matching by name needs no such class on the classpath.
   */
  private static boolean isGeneratedValueCandidate(@Nullable Annotation[] annotations) {
    if (annotations != null
        && !Arrays.stream(annotations)
        .map(Annotation::annotationType)
        .map(Class::getName)
        .anyMatch(name -> "javax.persistence.GeneratedValue".equals(name))) {
      return false;
    }

    return true;
  }

  /**
   * A fresh builder is used per call, so the populated and empty variants share no steps. The
   * map's values become the request labels.
   */
  private BlockResult buildInstance(
      ClassTypeTerm type, Map<NameAndDescriptor, String> signature, ValueRequest spec, TypeContext factory) {
    TestTirBuilder tctx = TestTirBuilder.create(typeContext);

    // Initialize an empty bean
    assert ReflectionUtils.hasNoArgDeclaredConstructor(type.getRawClass()):
            type + " is expected to have a no-args constructor";
    // "()V" is the no-argument constructor's descriptor, and its step is the receiver each bound
    // member is applied to.
    ActStep exec = tctx.construct(type, "()V");

    for (Map.Entry<NameAndDescriptor, String> entry : signature.entrySet()) {
      NameAndDescriptor sig = entry.getKey();
      String fieldLabel = entry.getValue();
      ArgumentFlags argumentFlags = factory.create(type, sig);
      // The owner is qualified with the fully qualified class name, unlike the simple name used in
      // isUsableEntry. The request is required and reuses the incoming context, offset and period.
      Optional<RankedFunction> fOpt =
          delegate.findBestFunction(
              argumentFlags,
              ObjectRequest.builder(spec.getIndex(), spec.getOrigin())
                  .setOwner(sig.withClassName(type.getRawClass().getName()))
                  .setLabel(fieldLabel)
                  .setContext(spec.getContext())
                  .setRequired(true)
                  .setIndex(spec.getOffset())
                  .setPeriod(spec.getPeriod())
                  .build());
      // An entry with no function from the delegate is left out, so the bean may be only partly
      // populated.
      if (fOpt.isPresent()) {
        tctx.addHelper(fOpt.get().evaluator.apply(exec));
      }
    }

    return tctx.buildBlockResult(exec);
  }
}
