package com.zalviren.fuzztest.building;

import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Collects act steps in the order they are added; the first one decides which mocks are registered
 * in build.
 */
public class TestCaseBuilder {

  private final TestTirBuilder thisBuilder;
  private final List<ActStep> statements = new ArrayList<>();

  public TestCaseBuilder(final ClassLoaderProvider context) {
    this.thisBuilder = TestTirBuilder.create(context);
  }

  /**
   * Returns the test builder.
   *
   * @return The test builder
   */
  public final TestTirBuilder getTestBuilder() {
    return thisBuilder;
  }

  /**
   * Creates a this expression for the provided method, may return null if the method does not need a
   * this expression.
   *
   * @param method Provided method
   * @return the target if needed
   */
  @Nullable
  public final Step createReceiver(final ArgumentFlags method) {
    // Static methods and constructors have no receiver, so they get null.
    if (method.isStatic() || method.isConstructor()) {
      return null;
    }

    // The receiver is the same default value any argument of the receiver type would get.
    return createDefaultValue(method.getDefiningType());
  }

  /**
   * Create an invoke statement for the provided method.
   *
   * @param method Provided method
   * @param target Target expression
   * @return the invocation expression
   */
  public final ActStep createStatement(final ArgumentFlags method, @Nullable final Step target) {
    // Every argument is a default value for its parameter type, and the statement is recorded
    // straight away.
    return addStatement(createStep(method, target, createArguments(method)));
  }

  /**
   * Creates a new ActStep based on the provided parameters.
   * @param method Provided method
   * @param target Target expression
   * @param parameters Provided parameters
   * @return the created step
   */
  public final ActStep createStep(final ArgumentFlags method, @Nullable final Step target,
      final List<Step> parameters) {
    // Static is checked before constructor, and for both the target is ignored.
    if (method.isStatic()) {
      return thisBuilder.invokeStatic(method, parameters);
    }

    if (method.isConstructor()) {
      assert !TypeTerms.isAbstractClass(method.getDeclaringType())
          : method + " is expected to be declared in a non-abstract class";
      return thisBuilder.construct(method, parameters);
    }

    // Instance calls need a non-null target; the assert only runs with assertions enabled.
    assert target != null : "Should have a this step";
    return thisBuilder.invokeInstance(method, target, parameters);
  }

  /**
   * Adds a ActStep to the test case.
   * @param stm Provided ActStep
   * @return the same ActStep
   */
  public final ActStep addStatement(final ActStep stm) {

    // A step the builder does not hold throws before the statement is recorded, so statements
    // only holds steps the builder accepted (the builder takes each step in as it makes it).
    if (!this.thisBuilder.getSteps().contains(stm)) {
      throw new IllegalArgumentException();
    }
    this.statements.add(stm);

    return stm;
  }

  /**
   * One default value per parameter, in declaration order.
   */
  public final List<Step> createArguments(final ArgumentFlags method) {
    return Arrays.stream(method.getParameterTypes())
        .map(this::createDefaultValue)
        .collect(Collectors.toList());
  }

  /**
   * Creates a default value for the given type.
   *
   * @param type Provided type
   * @return the default value step
   */
  Step createDefaultValue(final TypeDescriptor2 type) {
    // Defaults: zero or false for primitives, with 'a' for char; an empty literal for String; the
    // first constant for enums; otherwise newDefault.
    if (type.getOptionalRawClass().filter(Class::isPrimitive).isPresent()) {

      final Map<Class, Supplier<ImmediateExpression>> primitiveTypeExpression =
          new LinkedHashMap<>();

      final Class primitiveClass = type.getOptionalRawClass().get();

      if (!primitiveClass.isPrimitive()) {
        throw new InvalidParameterException("Type must be a primitive");
      }

      primitiveTypeExpression.put(int.class, () -> thisBuilder.immediate(0));
      primitiveTypeExpression.put(short.class, () -> thisBuilder.immediate((short)0));
      primitiveTypeExpression.put(long.class, () -> thisBuilder.immediate((long)0));
      primitiveTypeExpression.put(byte.class, () -> thisBuilder.immediate((byte)0));
      primitiveTypeExpression.put(float.class, () -> thisBuilder.immediate(0.f));
      primitiveTypeExpression.put(double.class, () -> thisBuilder.immediate(0d));
      primitiveTypeExpression.put(boolean.class, () -> thisBuilder.immediate(false));
      primitiveTypeExpression.put(char.class, () -> thisBuilder.immediate('a'));

      return primitiveTypeExpression.get(primitiveClass).get();
    }
    if (type.equals(TypeTerms.stringType)) {
      return thisBuilder.immediate("");
    }

    // getEnumConstants gives null for non-enum classes, and an enum with no constants also falls
    // through to newDefault.
    final Optional<?> enumConstant =
        Optional.ofNullable(
                type.getOptionalRawClass().map(Class::getEnumConstants).orElse(null))
            .filter(constants -> constants.length > 0)
            .map(constants -> constants[0]); // just take the first value

    if (enumConstant.isPresent()) {
      return thisBuilder.immediate(type, enumConstant.get());
    }

    return thisBuilder.immediate(type);
  }

  /** Builds a Tir based on the gathered statements. */
  public final Tir build() {
    // register mocks for target class
    final ArgumentFlags topLevelMethod = statements.get(0).getMethod();
    // Mocks are keyed on the first statement's method, so build needs at least one statement; with
    // none, the get(0) above throws IndexOutOfBoundsException.
    LifecycleHarness.applyTestBase(thisBuilder, topLevelMethod);
    final Tir test =
        thisBuilder.actAll(statements);
    test.setSkeleton(true);
    return test;
  }
}
