package com.zalviren.tir;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.SpyInstanceTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.reflection.ReflectiveConstructorCall;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.ThisTerm;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.AnyMatchSupport;
import com.zalviren.tir.utils.TestClassForwardDeclaration;
import com.zalviren.util.TirUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Utility class to help write TIR chains.
 *
 * <p>Allows adding expressions (which can be used as parameters to others), statements,
 * declaring fields, and some convenience methods to ease writing those.
 *
 */
public final class TestTirBuilder implements StepContainer, DeclaredFields {

  private static final Logger LOG = LogSupport.getLogger(TestTirBuilder.class);

  /**
   * Listeners only see steps that go through register. recordStep and addHelper add steps without
   * notifying them.
   */
  private final List<Consumer<Step>> listeners = new ArrayList<>();
  private final GenerationContext classModel;
  private Attribute strategy;
  private final ClassLoaderProvider symbolTable;
  private final StepBlock steps;
  private final StepBlock.Inserter stepsBuilder;
  private boolean built;

  /**
   * Start building a test from scratch.
   */
  public static TestTirBuilder create(ClassLoaderProvider symbolTable) {
    return new TestTirBuilder(symbolTable, new EmptyAttribute());
  }

  /**
   * The insert position is set once here. Later adds keep using it until appendSteps or addAfter
   * moves the inserter.
   */
  public static TestTirBuilder createAtStart(ClassLoaderProvider symbolTable, Tir tir) {
    final TestTirBuilder testTirBuilder = new TestTirBuilder(symbolTable, tir);
    testTirBuilder.stepsBuilder.prepend();
    return testTirBuilder;
  }

  public static TestTirBuilder createBefore(ClassLoaderProvider classLoaderProvider,
                                            Tir tir, Step step) {
    final TestTirBuilder result = new TestTirBuilder(classLoaderProvider, tir);
    // The inserter is placed before step, so new steps go ahead of it.
    result.stepsBuilder.insertBefore(step);
    return result;
  }

  /**
   * The inserter is placed after step, so new steps follow it.
   */
  public static TestTirBuilder createAfter(ClassLoaderProvider classLoaderProvider,
                                           Tir tir,
                                           Step step) {
    final TestTirBuilder result = new TestTirBuilder(classLoaderProvider, tir);
    result.stepsBuilder.insertAfter(step);
    return result;
  }

  /**
   * Creates a builder that adds new steps at the end of the test Tir.
   *
   * @param classLoaderProvider The class resolver to use.
   * @param tir                 The existing Tir to add to.
   *
   * @return a TirBuilder working on the steps of the given Tir
   */
  public static TestTirBuilder createAtEnd(ClassLoaderProvider classLoaderProvider, Tir tir) {
    final TestTirBuilder result = new TestTirBuilder(classLoaderProvider, tir);
    result.stepsBuilder.append();
    return result;
  }

  /**
   * Internal constructor; use the static factories.
   *
   * @param symbolTable The class resolver to use.
   * @param strategy The attribute attached to the built Tir.
   */
  private TestTirBuilder(ClassLoaderProvider symbolTable, Attribute strategy) {
    // A fresh builder starts with an empty class model and an empty step block.
    this(symbolTable, new GenerationContext(), new StepBlock(), strategy);
  }

  /**
   * Reuses the given Tir's class info, step list and attribute instead of fresh ones.
   */
  private TestTirBuilder(ClassLoaderProvider symbolTable, Tir tir) {
    this(symbolTable,
        tir.getClassInfo(), tir.getStepList(),
        tir.getDiAttribute());
  }

  private TestTirBuilder(ClassLoaderProvider symbolTable,
                         GenerationContext classModel, StepBlock steps, Attribute strategy) {
    this.symbolTable = symbolTable;
    this.classModel = classModel;
    this.strategy = strategy;
    this.steps = steps;
    // The inserter is bound to this.steps, so everything it adds lands in the same block that
    // buildBlock and actWithSteps hand out.
    this.stepsBuilder = StepBlock.Inserter.forBlock(this.steps);
  }

  /**
   * Marks this builder as used; it can't produce another result afterwards.
   */
  private void finishBuild() {
    checkNotBuilt();
    built = true;
  }

  private void checkNotBuilt() {
    if (built) {
      throw new IllegalStateException(getClass().getSimpleName() +
          " can't be reused after a result has been built");
    }
  }

  //
  // State modifiers
  //

  public final void setStrategy(Attribute strategy) {
    this.strategy = strategy;
  }

  //
  // Building
  //

  /**
   * Produces a block containing all the steps added so far.
   */
  public final StepBlock buildBlock() {
    // Returns the block itself, not a copy, and closes the builder.
    finishBuild();
    return steps;
  }

  /**
   * Produces a result holding the list of steps built so far and the given step.
   * The step {@code stepsOut} must be one step in the {@code steps} list; it stays in the list,
   * as a block result holds its result among its steps.
   */
  public final BlockResult buildBlockResult(Step stepsOut) {
    // The builder is closed before the check. If stepsOut is not in the block,
    // IllegalStateException is thrown and the builder still can't be reused.
    finishBuild();
    if (!steps.getSteps().contains(stepsOut)) {
      throw new IllegalStateException();
    }
    return new BlockResult(steps.getSteps(), stepsOut);
  }

  /**
   * Produces a self-contained TIR test case running the given act step.
   *
   * @param act the step to run after the given preparation steps
   */
  public final Tir act(ActStep act) {
    return actWithSteps(act.getEnvironment(), Collections.singletonList(act));
  }

  /**
   * Produces a self-contained TIR test case running the given act steps.
   *
   * @param actSteps the steps to run after the given preparation steps
   */
  public final Tir actAll(List<ActStep> actSteps) {
    // This is only an assert. With assertions disabled, an empty list fails at get(0) with
    // IndexOutOfBoundsException instead.
    assert !actSteps.isEmpty() : "non-empty act steps expected";
    // The environment of the first act step is used for the whole Tir, whatever the later steps
    // carry.
    return actWithSteps(actSteps.get(0).getEnvironment(), actSteps);
  }

  /** Builds a full test method with the previously recorded steps as preparation steps. */
  public final Tir actWithSteps(Environment env, List<ActStep> actSteps) {
    // Finish build to ensure this builder can't be reused after
    finishBuild();
    // With assertions disabled, a null entry surfaces as a NullPointerException at getId() on the
    // next line.
    assert actSteps.stream().allMatch(Objects::nonNull) :
        String.format("Expected no nulls in %s", actSteps);
    // Each act step must already be in the block, which is where register put it; it stays there,
    // as a TIR holds its act steps among its steps. A missing step throws IllegalStateException.
    actSteps.forEach(step -> {
      if (!steps.getSteps().contains(step)) {
        throw new IllegalStateException();
      }
    });

    final Tir newTir = new Tir(classModel,
        strategy, steps.getSteps(), actSteps,
        ArgumentFlags.fromTypeToken(env), symbolTable, Optional.empty(),
        false, false);
    try {
      // A validation failure is rethrown as IllegalStateException with the InvalidTirException as
      // cause. The builder stays marked as built.
      newTir.validate();
    } catch (InvalidTirException e) {
      // The step listing is built but not logged
      new StringBuilder("Unable to construct TIR. Steps: ")
          .append(TirUtils.formatList(newTir.getStepList().getSteps()));
      throw new IllegalStateException(
          "Internal error constructing test code; please contact support", e
      );
    }
    return newTir;
  }

  /**
   * Adds all of the steps from another {@link StepContainer} to this one.
   *
   * @param another Another instance of a class implementing {@link StepContainer}.
   */
  public final void appendSteps(StepContainer another) {
    // Existing steps are kept. The inserter moves to the end and stays there for later adds.
    stepsBuilder.append();
    addHelper(another);
  }

  /**
   * Adds a group of steps at some point in the step list.
   *
   * @param after   The step after which to place the new block. Must be present in the list.
   * @param another The new block of steps to add, must implement {@link StepContainer}.
   */
  public final void addAfter(Step after, StepContainer another) {
    // This moves the shared inserter, so later adds through this builder continue from here rather
    // than from the earlier position.
    stepsBuilder.insertAfter(after);
    addHelper(another);
  }

  /**
   * Returns the size of the inclusive range in steps from {@code from} to {@code to}.
   *
   * @param from The initial step.
   * @param to   The last step (inclusive).
   *
   * @return the size of the range.
   */
  public final int rangeOf(Step from, Step to) {
    checkNotBuilt();
    return AnyMatchSupport.rangeSize(steps, from, to);
  }

  /**
   * Remove a step from the list.
   *
   * @param stepToDelete The step to remove
   */
  public final void removeStep(Step stepToDelete) {
    checkNotBuilt();
    this.steps.removeStep(stepToDelete);
  }

  /**
   * Removes steps using the predicate provided.
   * @param predicate selects the steps to remove
   */
  public final void removeStepsIf(Predicate<Step> predicate) {
    checkNotBuilt();
    this.steps.removeStepsIf(predicate);
  }

  //
  // Accessor
  //

  @Override
  public final List<Step> getSteps() {
    // Read-only view; readable after build since it skips the built check.
    return Collections.unmodifiableList(steps.getSteps());
  }

  @Override
  public final SortedSet<FieldDeclaration2> getDeclarations() {
    // Read-only view; iteration follows the sorted set's own ordering.
    return Collections.unmodifiableSortedSet(classModel.getDeclaredFields());
  }

  //
  // Block helpers
  //

  public final void addHelper(StepContainer helper) {
    checkNotBuilt();

    // The block is added without notifying listeners.
    stepsBuilder.addBlock(helper);
  }

  /**
   * Register an already created term with the TIR builder so that it will get incorporated into its
   * steps.
   */
  public final void recordStep(Step step) {
    checkNotBuilt();
    // Unlike register, this does not notify listeners.
    stepsBuilder.addStep(step);
  }

  private <S extends Step> S register(S result) {
    checkNotBuilt();

    // Listeners run in the order they were added, before the step enters the block. A listener
    // that throws stops the step from being added.
    for (Consumer<Step> listener : listeners) {
      listener.accept(result);
    }

    stepsBuilder.addStep(result);
    return result;
  }

  /**
   * Add a listener that gets notified of new Steps added to the list.
   *
   * @param listener the listener to notify
   */
  public final void addListener(Consumer<Step> listener) {
    // Not guarded by the built flag. Only steps registered after this call are reported.
    listeners.add(listener);
  }

  //
  // Formal dependency resolution helpers
  //

  /**
   * Looks through the given {@code steps} for field accesses, and declares those fields with the
   * annotations given by the mapping function.
   */
  public final Collection<FieldDeclaration2> findDependencies(StepContainer steps,
      BiFunction<TypeDescriptor2, String, List<Annotation2>> annots) {
    // Only FieldAccessStep entries count. annots is called once per access, before duplicates are
    // dropped in declareFields.
    return declareFields(steps.stream().filter(t -> t instanceof FieldAccessStep)
        .map(t -> new FieldDeclaration2(
            t.getType(),
            ((FieldAccessStep) t).getFieldName(),
            annots.apply(t.getType(), ((FieldAccessStep) t).getFieldName())))
        .collect(Collectors.toList()));
  }

  /**
   * Declares in this builder the fields declared by {@code steps}.
   */
  public final Collection<FieldDeclaration2> findDependenciesOf(DeclaredFields steps) {
    return declareFields(steps.getDeclarations());
  }

  public final Collection<FieldDeclaration2> declareFields(
      Collection<FieldDeclaration2> deps) {
    // distinct keeps the first occurrence in encounter order, using FieldDeclaration2.equals. The
    // returned list holds what declareField produced, not the inputs.
    return deps.stream()
        .distinct()
        .map(d -> declareField(d.getType(), d.getName(), d.getAnnotations()))
        .collect(Collectors.toList());
  }

  public final FieldDeclaration2 declareField(TypeDescriptor2 clazz, String name,
      List<Annotation2> annots) {
    return classModel.declareField(clazz, name, annots);
  }

  public final void addAnnotations(Collection<Annotation2> annotations) {
    classModel.addAnnotations(annotations);
  }


  public final void setClassUnderTest(@Nullable ClassName name) {
    classModel.setClassUnderTest(name);
  }

  /**
   * Takes over the class-under-test name of another generation context.
   */
  public final void setFromModel(GenerationContext classInfo) {
    // An absent class under test is passed on as null.
    setClassUnderTest(classInfo.getClassUnderTest().orElse(null));
  }

  //
  // Basic terms and operations
  //

  public final NewArray newArray(
      TypeDescriptor2 type, @Nullable Step index) {
    return register(new NewArray(new ArrayTypeTerm(type), index));
  }

  public final ArrayLength newArrayLength(Step argument) {
    return register(new ArrayLength(argument));
  }

  public final ArrayLiteral newArrayLiteral(TypeDescriptor2 elem, List<Step> elements) {
    return register(new ArrayLiteral(new ArrayTypeTerm(elem), elements));
  }

  public final ArrayLiteral newArrayLiteral(TypeDescriptor2 elem, Step... elements) {
    // Arrays.asList gives a fixed-size list backed by the varargs array.
    return newArrayLiteral(elem, Arrays.asList(elements));
  }
  
  public final ArrayLoad newArrayLoad(Step array, Step index) {
    return register(new ArrayLoad(array, index));
  }

  public final ArrayStore newArrayStore(Step array, Step index, Step value) {
    return register(new ArrayStore(array, index, value));
  }

  //
  // Assertions
  //

  public final AssertArrayEquals assertArrayEquals(
      Step expected, Step actual, String message, boolean not) {
    return register(new AssertArrayEquals(expected, actual, message, not));
  }

  public final AssertEquals assertEquals(Step expected, Step actual, String message,
                                         boolean not) {
    return register(new AssertEquals(expected, actual, message, not));
  }

  public final AssertEquals assertEquals(Step expected, Step actual, String message) {
    return assertEquals(expected, actual, message, false);
  }

  public final AssertThrows assertThrows(TypeDescriptor2 exception, Step bodyExpr) {
    return register(new AssertThrows(exception, bodyExpr));
  }

  public final AssertThrows assertThrows(Class<?> type, Step bodyExpr) {
    return assertThrows(TypeDescriptor2.of(type), bodyExpr);
  }

  public final AssertInstanceOf assertInstanceOf(TypeDescriptor2 typeToCheck,
                                                 Step obj, String message, boolean not) {
    return register(new AssertInstanceOf(typeToCheck, obj, message, not));
  }

  public final AssertInvoke assertInvoke(ArgumentFlags location,
                                         Step obj,
                                         List<Step> assertions) {
    return register(new AssertInvoke(location, assertions, obj));
  }

  public final AssertInvoke assertInvoke(Class<?> owner, String methodName, String methodDesc,
      Step obj, Step... assertions) {
    // The class is looked up by its binary name, e.g. java.util.Map$Entry for a nested class. The
    // method is resolved with an empty list of parameter bounds.
    final Environment method = symbolTable.resolveMethod(
        symbolTable.resolveClass(owner.getName()),
        methodName, methodDesc, Collections.emptyList());

    return register(new AssertInvoke(ArgumentFlags.fromTypeToken(method),
        Arrays.asList(assertions), obj));
  }

  public final AssertSame assertSame(Step expected, Step actual, String message,
      boolean not) {
    return register(new AssertSame(expected, actual, message, not));
  }

  public final AssertDoesNotThrow assertDoesNotThrow(Step bodyExpr) {
    return register(new AssertDoesNotThrow(bodyExpr));
  }

  //
  // Simple operations
  //

  public final CastExpression2 cast(TypeDescriptor2 target, Step stepToCast) {
    return register(new CastExpression2(target, stepToCast));
  }

//
// Value producers
//

  public final FieldAccessStep fieldAccess(TypeDescriptor2 declaringClass, Step instance,
                                           String fieldName) {
    // Resolved before branching. Only the else branch uses owner, but the lookup and its
    // assertions apply in both cases.
    final Bound owner = resolveField(declaringClass.toRuntimeType(), fieldName);
    final FieldAccessStep resultStep;

    if (instance.getKind() == StepKind.thisExpr) {
      // On the test class the declaring class and type come from the class model. An undeclared
      // name throws IllegalArgumentException.
      FieldDeclaration2 field = classModel.findField(fieldName)
          .orElseThrow(() ->
              new IllegalArgumentException("Field '" + fieldName + "' not found in the test class"));

      resultStep = new FieldAccessStep(
          field.getDeclaringClass(), field.getType(), instance, field.getName());
    } else {
      TypeDescriptor2 typeDescriptor = owner.toTypeTerm();
      assert typeDescriptor instanceof ClassTypeTerm :
          String.format("Expected class type term, but %s", typeDescriptor);
      resultStep = new FieldAccessStep((ClassTypeTerm) typeDescriptor, instance, fieldName);
    }
    return register(resultStep);
  }

  public final FieldAccessStep fieldAccess(FieldDeclaration2 field, Step instance) {
    // Only a this receiver is accepted here; any other kind throws.
    if (instance.getKind() != StepKind.thisExpr) {
      throw new IllegalArgumentException(
          String.format("An read access to field '%s' can only be applied to a ThisExpr step",
              field.getName()));
    }
    return register(
        new FieldAccessStep(field.getDeclaringClass(), field.getType(), instance, field.getName()));
  }

  /**
   * Sets a value into a field.
   *
   * @param field The field to set the value to (declaring class and name are used).
   * @param instance The step containing the object the field belongs to
   * @param value The step containing the value
   */
  public final FieldPutTerm fieldPut(Field field, Step instance, Step value) {
    // The declaring class is resolved by its binary name, so a field inherited from a superclass
    // is attributed to that superclass.
    final Bound type = symbolTable.resolveClass(field.getDeclaringClass().getName());
    final FieldPutTerm result;

    if (instance.getKind() == StepKind.thisExpr) {
      throw new IllegalArgumentException("Unimplemented");
    }

    result = new FieldPutTerm(type.toTypeTerm(), instance, field.getName(), value);

    return register(result);
  }

  /**
   * Sets a value into a field.
   *
   * @param declaringType The class the field belongs to
   * @param field The field name
   * @param instance The step containing the object the field belongs to
   * @param value The step containing the value
   */
  public final FieldPutTerm fieldPut(TypeDescriptor2 declaringType, String field, Step instance,
      Step value) {
    if (instance.getKind() == StepKind.thisExpr) {
      throw new IllegalArgumentException("Unimplemented");
    }
    return register(
        new FieldPutTerm(resolveField(declaringType.toRuntimeType(), field).toTypeTerm(), instance,
            field, value));
  }

  /**
   * Gets a bean named {@code beanName} of type {@code forType}.
   *
   * @param forType the type of the bean
   * @param beanName the name of the bean to inject; null if not known.
   */
  public final GetBeanExpression getBean(TypeDescriptor2 forType, @Nullable String beanName) {
    GetBeanExpression exp = new GetBeanExpression(forType, beanName);
    return register(exp);
  }

  /**
   * Produces a step for a value which is returned inline.
   */
  public final ImmediateExpression immediate(TypeDescriptor2 type, @Nullable Object value) {
    return register(new ImmediateExpression(type, value));
  }

  public final ImmediateExpression immediate(Class<?> type, @Nullable Object value) {
    // The type is taken from the Class object, so a primitive class such as int.class expects a
    // boxed value.
    return this.immediate(TypeDescriptor2.of(type), value);
  }

  public final ImmediateExpression immediate(boolean b) {
    // The primitive overloads box the value, and the overload is chosen by static type. For
    // example immediate(1) is an int, while immediate((short) 1) is a short.
    return immediate(TypeTerms.booleanType, b);
  }

  public final ImmediateExpression immediate(char b) {
    return immediate(TypeTerms.charType, b);
  }

  public final ImmediateExpression immediate(short b) {
    return immediate(TypeTerms.shortType, b);
  }

  public final ImmediateExpression immediate(byte b) {
    return immediate(TypeTerms.byteType, b);
  }

  public final ImmediateExpression immediate(int b) {
    return immediate(TypeTerms.intType, b);
  }

  public final ImmediateExpression immediate(long b) {
    return immediate(TypeTerms.longType, b);
  }

  public final ImmediateExpression immediate(float b) {
    return immediate(TypeTerms.floatType, b);
  }

  public final ImmediateExpression immediate(double b) {
    return immediate(TypeTerms.doubleType, b);
  }

  public final ImmediateExpression immediate(String b) {
    return immediate(TypeTerms.stringType, b);
  }

  /**
   * Produces an immediate step of the given type without a value.
   */
  public final ImmediateExpression immediate(TypeDescriptor2 type) {
    // A bare immediate(null) does not compile, because it is ambiguous with immediate(String).
    // Cast the argument to pick an overload.
    return immediate(type, null);
  }

  public final ActStep construct(
      ArgumentFlags location, List<Step> params) {
    assert location.isConstructor() : String.format("Expected %s is constructor",
        location.getSignature());
    assert !TypeTerms.isInterfaceOrAbstract(location.getDeclaringType()) :
        String.format("Expected %s is not interface or abstract", location.getDeclaringType());
    assert !location.getExecutable().getDeclaringClass().isLocalClass() :
        String.format("Expected %s is not local", location.getDeclaringType());
    assert !location.getExecutable().getDeclaringClass().isAnonymousClass() :
        String.format("Expected %s is not anonymous", location.getDeclaringType());
    // A null params list is treated as no arguments.
    return register(
        new ConstructorExpression(location, params == null ? Collections.emptyList() : params));
  }

  public final ActStep construct(ArgumentFlags location,
      Step... params) {
    // Arrays.asList gives a fixed-size list backed by the varargs array.
    return construct(location, Arrays.asList(params));
  }

  /**
   * Calls the constructor of {@code classDesc} whose descriptor is {@code constructorDesc}.
   */
  public final ActStep construct(ClassTypeTerm classDesc, String constructorDesc,
      Step... params) {
    // Matches the exact JVM descriptor, e.g. "(ILjava/lang/String;)V" for (int, String). A missing
    // constructor always throws AssertionError, whether or not assertions are enabled.
    ArgumentFlags flags =
        ArgumentFlags.fromTypeToken(ReflectionUtils.getDeclaredConstructorsSorted(classDesc.getRawClass())
            .stream()
            .filter(c -> Type.getConstructorDescriptor(c).equals(constructorDesc))
            .findAny()
            .map(c -> Environment.fromConstructor(classDesc.toRuntimeType(), c))
            .orElseThrow(() -> new AssertionError(
                "Constructor for " + classDesc + " with arguments " + constructorDesc
                    + " not found")));

    return construct(flags, params);
  }

  /**
   * Call a method on an existing object.
   *
   * @param location {@link ArgumentFlags}
   * @param receiver {@link Step}
   * @param input    the argument steps
   *
   * @return an expression Step
   */
  public final ActStep invokeInstance(ArgumentFlags location,
                                      Step receiver, List<Step> input) {
    return register(new InstanceMethodExpression(location, receiver, input));
  }

  public final ActStep invokeInstance(ArgumentFlags location, Step receiver,
                                      Step... input) {
    return invokeInstance(location, receiver, Arrays.asList(input));
  }

  public final ActStep invokeInstance(TypeDescriptor2 receiverType, String name,
                            String desc, List<Bound> ptypes,
                            Step receiver, Step... input) {
    return invokeInstance(
        ArgumentFlags.fromTypeToken(symbolTable.resolveMethod(receiverType.toRuntimeType(), name, desc, ptypes)),
            receiver, CollectionUtils.asListOrEmpty(input));
  }

  public final ActStep invokeInstance(TypeDescriptor2 receiverType, String name,
                            String desc, Step receiver, Step... input) {
    return invokeInstance(
        ArgumentFlags.fromTypeToken(symbolTable.resolveMethod(receiverType.toRuntimeType(), name, desc,
            Collections.emptyList())),
            receiver,
            CollectionUtils.asListOrEmpty(input));
  }

  /**
   * Calls a static method.
   *
   * @param location {@link ArgumentFlags}
   * @param input    the argument steps
   *
   * @return an expression Step
   */
  public final ActStep invokeStatic(ArgumentFlags location,
                                    List<Step> input) {
    return register(new StaticMethodExpression(location, input));
  }

  public final ActStep invokeStatic(ArgumentFlags location, Step... input) {
    return invokeStatic(location, Arrays.asList(input));
  }

  public final ActStep invokeStatic(Class<?> owner, String name,
                                    String desc, Step... input) {
    return invokeStatic(
        ArgumentFlags.fromTypeToken(symbolTable.resolveMethod(symbolTable.resolveClass(owner.getName()),
            name, desc, Collections.emptyList())),
        CollectionUtils.asListOrEmpty(input));
  }

  public final MockClassTerm mockClass(TypeDescriptor2 type) {
    return register(new MockClassTerm(type));
  }

  /**
   * Creates a mock instance object.
   */
  public final MockInstanceTerm mockInstance(TypeDescriptor2 type) {
    return register(new MockInstanceTerm(type));
  }

  /**
   * Creates a mock of an instance method invocation, where parameters can be mocked further.
   */
  public final MockInstanceMethodTerm mockInstanceMethod(
      ArgumentFlags method, Step instance,
      List<ArgumentMatcher> params, List<MockAction> actions) {
    return register(new MockInstanceMethodTerm(method, instance, params, actions));
  }

  public final MockInstanceMethodTerm mockInstanceMethod(ArgumentFlags location,
                                                         Step instance,
                                                         List<ArgumentMatcher> params,
                                                         MockAction action) {
    return mockInstanceMethod(location, instance, params, Collections.singletonList(action));
  }

  /**
   * Creates a mock of a static method.
   */
  public final MockStaticMethodTerm mockStaticMethod(ArgumentFlags location,
                                                     Step namespace,
                                                     List<ArgumentMatcher> params,
                                                     List<MockAction> action) {
    return register(new MockStaticMethodTerm(location, namespace, params, action));
  }

  public final MockStaticMethodTerm mockStaticMethod(ArgumentFlags location,
                                                     Step namespace,
                                                     List<ArgumentMatcher> params,
                                                     MockAction action) {
    return mockStaticMethod(location, namespace, params, Collections.singletonList(action));
  }


  /*
    * Reflective Calls - related due to handling of fields and privates
    */

  /**
   * Produces a statement which calls a constructor via reflection, returning a new object of
   * the given class.
   */
  public final ActStep reflectiveConstruct(
      ArgumentFlags location, List<Step> arguments) {
    return register(new ReflectiveConstructorCall(location, arguments));
  }

  /**
   * Finds the type declaring {@code field}, either the test class itself or {@code klass} or one
   * of its supertypes.
   */
  private Bound resolveField(Bound klass, String field) {
    // For the test class itself no reflection is done. The field only has to be declared in the
    // class model, and klass is returned unchanged.
    if (TestClassForwardDeclaration.classInfo.equals(klass.toTypeTerm())) {
      assert classModel.getDeclaredFields().stream().anyMatch(f -> f.getName().equals(field)):
        String.format("Test class doesn't declare field '%s'", field);
      return klass;
    }
    // Searches klass and what it inherits, per the assert message. With assertions disabled, a
    // missing field fails with a NullPointerException at getDeclaringClass().
    Field f = ReflectionUtils2.findField(klass.getRawClass(), field);
    assert f != null:
        String.format("Class '%s' doesn't declare or inherit field '%s'", klass, field);
    // Returns the supertype that actually declares the field, so an inherited field is attributed
    // to its declaring superclass rather than to klass.
    Bound declaringType = TypeTerms.asSupertype(klass.toTypeTerm(), f.getDeclaringClass())
        .map(TypeDescriptor2::toRuntimeType).orElse(null);
    assert declaringType != null: "Unable to find parent class";
    return declaringType;
  }

  /**
   * Produces a statement which reads a field which may be private, returning the {@link Step}
   * representing the field.
   */
  public final ReflectiveFieldGet reflectiveFieldGet(
      TypeDescriptor2 klass, String field, @Nullable Step target) {
    final Bound type = resolveField(klass.toRuntimeType(), field);
    // The descriptor passed on is the declaring type found by resolveField, not necessarily klass.
    return register(new ReflectiveFieldGet(type.toTypeTerm(), target, field));
  }

  /**
   * Produces an expression which writes a field which may be private.
   */
  public final ReflectiveFieldPut reflectiveFieldPut(
      TypeDescriptor2 klass, String field, @Nullable Step target, Step value) {
    final Bound type = resolveField(klass.toRuntimeType(), field);
    return register(new ReflectiveFieldPut(type.toTypeTerm(), target, field, value));
  }

  /**
   * Creates a {@link ReflectiveMock} of the provided class.
   */
  public final ReflectiveMock reflectiveMock(TypeDescriptor2 clazz) {
    return register(new ReflectiveMock(clazz));
  }

  /**
   * Provides a "this" expression.
   */
  public final ThisTerm thisTerm() {
    return register(new ThisTerm());
  }

  /**
   * Create a spy of an instance.
   *
   * @return a spy Step
   */
  public final SpyInstanceTerm spy(Step instance) {
    return register(new SpyInstanceTerm(instance));
  }

  public final StaticFieldGetTerm staticFieldGet(
      TypeDescriptor2 klass, String field, boolean negated) {
    // The field is attributed to its declaring type as found by resolveField.
    return register(new StaticFieldGetTerm(resolveField(klass.toRuntimeType(), field).toTypeTerm(),
        field, negated));
  }

  public final StaticFieldPutTerm staticFieldPut(
      TypeDescriptor2 klass, String field, Step val) {
    return register(new StaticFieldPutTerm(resolveField(klass.toRuntimeType(), field).toTypeTerm(),
        field, val));
  }

  /**
   * Verifies invocations of a mocked method.
   */
  public final VerifyMockTerm verifyMock(ArgumentFlags method, Step mockedObject,
                                         List<ArgumentMatcher> argumentMatchers, int times) {
    return register(new VerifyMockTerm(method, mockedObject, argumentMatchers, times));
  }

  //
  // Getters and setters
  //

  public final ClassLoaderProvider getSymbolTable() {
    return symbolTable;
  }
}
