/*
 * Works out the resolved type of each step in a step chain, using a TypeFactory for invocations
 * and a TypeRef for named classes. resolveValue dispatches on the step's kind. Invocations are
 * typed against the method that MemberResolver.findExecutable matches for the configured member
 * name, or against the invoked executable when nothing matches. A composite with inputs takes the
 * common supertype of those inputs. A composite without inputs has its value picked from how the
 * rest of the chain uses it: as an invocation argument, a binding parameter, a stored field value
 * or an input of another composite. The picking set, shared across these recursive calls, breaks
 * cycles by yielding the undefined value for a composite that is already being picked.
 */
package com.zalviren.cover.ris.step.resolve;

import com.zalviren.cover.commons.reflect.MemberUtils;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.ris.init.model.step.StepChain;
import com.zalviren.cover.ris.init.model.step.basic.ClassNameStep;
import com.zalviren.cover.ris.init.model.step.basic.ClassStep;
import com.zalviren.cover.ris.init.model.step.basic.CompositeStep;
import com.zalviren.cover.ris.init.model.step.basic.ConstantStep;
import com.zalviren.cover.ris.init.model.step.basic.InvokeStep;
import com.zalviren.cover.ris.init.model.step.basic.ParamStep;
import com.zalviren.cover.ris.init.model.step.basic.PutFieldStep;
import com.zalviren.cover.ris.init.model.step.basic.StaticFieldStep;
import com.zalviren.cover.ris.init.model.step.basic.Step;
import com.zalviren.cover.ris.init.model.step.basic.UndefinedStep;
import com.zalviren.cover.ris.init.model.step.instance.NewInstanceStep;
import com.zalviren.cover.ris.init.model.step.instance.StepBinding;
import com.zalviren.cover.ris.member.MemberResolver;
import com.zalviren.match.MemberMatcher;
import com.zalviren.tir.resolved.ResolvedInvocation;
import com.zalviren.tir.resolved.ResolvedValue;
import com.zalviren.tir.resolved.type.TypeFactory;
import com.zalviren.tir.resolved.type.TypeRef;
import com.zalviren.typeutil.TypeUtils;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Resolves the type of a value in the {@link Step}-{@link StepChain}.
 */
public class ValueResolver implements StepResolver {
  private static final Logger log = LogConfig.getLoggerFor(ValueResolver.class);

  /**
   * Loads the executables named by invoke steps.
   */
  private final ClassLoader classLoader;
  private final TypeFactory typeFactory;
  /**
   * Maps class names to resolved values for class, constant, new-instance and class-name steps.
   */
  private final TypeRef typeNames;
  private final MemberMatcher memberMatcher;
  /**
   * Name passed to the matcher when looking for the executable an invocation resolves to.
   */
  private final String memberName;
  /**
   * Composites currently being picked, used to break cycles between pickValue and
   * resolveComposite.
   */
  private final Set<CompositeStep> picking = new HashSet<>();

  public ValueResolver(
      ClassLoader classLoader,
      MemberMatcher memberMatcher,
      TypeFactory typeFactory,
      TypeRef typeNames,
      String memberName) {
    this.classLoader = classLoader;
    this.typeFactory = typeFactory;
    this.typeNames = typeNames;
    this.memberMatcher = memberMatcher;
    this.memberName = memberName;
  }

  /**
   * Resolves the invocation of the executable referenced by an invoke step.
   *
   * @see MemberResolver#findExecutable(MemberMatcher, Executable, String)
   */
  @Override
  public final ResolvedInvocation resolveInvocation(InvokeStep init) {
    Executable invoked = init.member.toExecutable(classLoader);
    Class<?> owner = invoked.getDeclaringClass();

    // toExecutable is expected to return an executable declared on the step's own class, not an
    // inherited one.
    assert owner.getName().equals(init.member.className) :
        String.format("Expected %s equals %s", owner.getName(), init.member.className);

    // The match may be a method the invoked one overrides, so the invocation is typed against the
    // class declaring the match, not the step's class; with no match, against the invoked one.
    Executable resolved = Objects.requireNonNullElse(
        MemberResolver.findExecutable(memberMatcher, invoked, memberName), invoked);
    return typeFactory.invocationOf(typeFactory.typeOf(resolved.getDeclaringClass()), resolved).resolve();
  }

  /**
   * Picks a value to show as the result of some composite: the first supported candidate value
   * of the chain, or the undefined value if there is none.
   *
   * @param init composite part of a chain
   * @return a value to show for this composite
   */
  private ResolvedValue pickValue(CompositeStep init) {
    StepChain chain = init.chain;

    Set<ResolvedValue> candidateValues = new LinkedHashSet<>();
    // Re-entering a composite already on the pick path yields UNDEFINED instead of recursing
    // without end.
    if (!picking.add(init)) {
      return ResolvedValue.UNDEFINED;
    }
    try {
      for (Step step : chain.steps()) {
        collectValues(init, step, candidateValues);
      }
    } finally {
      // Removing in finally lets the same composite be picked again later, even if collecting
      // threw.
      picking.remove(init);
    }

    // Candidates keep chain order, so the first supported one, unwrapped, wins; with candidates
    // unsupported A, then B, then C, the pick is B.
    List<ResolvedValue> supportedValues =
        candidateValues
            .stream()
            .filter(ResolvedValue::isSupported)
            .map(ResolvedValue::unwrap)
            .collect(Collectors.toList());
    ResolvedValue value =
        supportedValues.isEmpty() ? ResolvedValue.UNDEFINED : supportedValues.get(0);

    // Details of the pick; evaluated but not used further.
    Object[] details = {
        init.toShortString(),
        candidateValues.size(),
        candidateValues
            .stream()
            .map(ResolvedValue::toString)
            .collect(Collectors.joining("', '", "'", "'")),
        ResolvedValue.wrap(value)};

    return value;
  }

  /** Collects candidate values of {@link CompositeStep} while traversing the step chain. */
  private void collectValues(
      CompositeStep init,
      Step chainStep,
      Set<ResolvedValue> candidateValues) {
    if (chainStep instanceof CompositeStep) {
      // Another composite contributes only when this composite is one of its inputs, and then that
      // composite's own resolution becomes a candidate.
      if (!Arrays.stream(chainStep.inputs)
          .anyMatch(origin -> origin == init)) {
        return;
      }
      candidateValues.add(resolveComposite((CompositeStep) chainStep));
    } else if (chainStep instanceof InvokeStep) {
      // Argument positions that refer to the composite contribute their resolved argument value.
      for (int i = 0; i < chainStep.inputs.length; i++) {
        if (chainStep.inputs[i] == init) {
          // The invocation is resolved once per matching position, so a composite passed twice
          // adds one candidate per position, and the set collapses equal ones.
          ResolvedInvocation init2 = resolveInvocation((InvokeStep) chainStep);
          // Each argument can be resolved separately.
          ResolvedValue candidateValue = init2.argumentValues()[i];
          candidateValues.add(candidateValue);
        }
      }
    } else if (chainStep instanceof NewInstanceStep) {
      NewInstanceStep newInstanceInit = (NewInstanceStep) chainStep;
      ResolvedValue newValue = resolveValue(newInstanceInit);
      for (StepBinding sb : newInstanceInit.bindings()) {
        // Only bindings whose value step is this composite contribute; each adds the parameter
        // type of the bound method, resolved on the new instance's type.
        if (sb.valueStep() == init) {
          MethodSignature methodSignature = sb.call.method.methodSignature();
          candidateValues.add(
              typeFactory.methodOf(newValue.getType(), methodSignature)
                  .resolveDeclared()
                  .parameterValue());
        }
      }
    } else if (chainStep instanceof PutFieldStep) {
      PutFieldStep load = (PutFieldStep) chainStep;
      // Only a put that stores this composite counts; the candidate is the field's type on the
      // resolved target.
      if (load.value != init) {
        return;
      }
      ResolvedValue resolvedValue = resolveValue(load.target);
      candidateValues.add(resolvedValue.fieldValue(load.field.getFieldName()));
    } else {
      // The remaining step kinds add no candidate.
      assert chainStep instanceof ClassStep
          || chainStep instanceof StaticFieldStep
          || chainStep instanceof ConstantStep
          || chainStep instanceof UndefinedStep
          || chainStep instanceof ClassNameStep
          || chainStep instanceof ParamStep
          : "Unhandled step of type " + chainStep.getClass();
    }
  }

  /** Picks or infers a type for a {@link CompositeStep}. */
  private ResolvedValue resolveComposite(CompositeStep init) {
    // infer composite
    if (init.inputs.length == 0) {
      // With no inputs the type is picked from the composite's uses; otherwise it is derived from
      // what flows into it.
      return pickValue(init);
    }
    // Find a common supertype.
    List<ResolvedValue> argumentTypes =
        Arrays.stream(init.inputs).map(this::resolveValue).collect(Collectors.toList());
    return TypeUtils.commonSupertype(argumentTypes);
  }

  @Override
  public ResolvedValue resolveValue(Step step) {
    if (step instanceof CompositeStep) {
      // Composite results are wrapped, and ParamStep below unwraps its source's result, so
      // parameters see the plain value.
      return ResolvedValue.wrap(resolveComposite((CompositeStep) step));
    }
    if (step instanceof ParamStep) {
      return resolveValue(((ParamStep) step).source).unwrap();
    }
    if (step instanceof ClassStep) {
      // A class step always yields the Class type, whichever class it names.
      return typeNames.forName("java/lang/Class");
    }
    if (step instanceof ConstantStep) {
      Object value = ((ConstantStep) step).value;
      // A null constant carries no class, so it is typed as Object.
      if (value == null) {
        return typeNames.forName(Object.class.getName());
      }
      // Boxed constants map to their primitive, so an Integer 5 gives the type named int, while
      // strings stay String.
      Class<?> cls = MemberUtils.unboxed(value.getClass());
      assert cls.isPrimitive() || cls == String.class :
          String.format("Expected %s is primitive or String", cls);
      return typeNames.forName(cls.getName());
    }
    if (step instanceof InvokeStep) {
      // The type is the return value of the invocation resolved against the matched method.
      ResolvedInvocation init = resolveInvocation((InvokeStep) step);
      return init.returnValue();
    }
    if (step instanceof NewInstanceStep) {
      String constructorClassName =
          Objects.requireNonNull(((NewInstanceStep) step).className);
      return typeNames.forName(constructorClassName);
    }
    if (step instanceof ClassNameStep) {
      String className = ((ClassNameStep) step).classRef.className;
      return typeNames.forName(className);
    }
    assert step instanceof StaticFieldStep
        || step instanceof PutFieldStep
        || step instanceof UndefinedStep
        : String.format("Expected %s is in GetStaticFieldInitStep, PutFieldInitStep, UndefinedInitStep", step)
        ;
    // Static field, put field and undefined steps get no type here and yield UNDEFINED.
    return ResolvedValue.UNDEFINED;
  }
}
