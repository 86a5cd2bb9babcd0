/*
 * Provides the runtime operations that generated test code calls through one helper instance:
 * reflective field and array access, value coercion, method and constructor invocation, stubbing
 * and verifying mocks, and the checks behind equality, identity and type assertions. A helper is
 * built by create. create picks the isolation proxy factory for the receiver type's class loader
 * and keeps that factory's mocking proxy, or null when it has none. Every mocking method asserts
 * that the proxy is present. Stubbing translates argument matchers into proxy matchers, performs
 * the target call inside the proxy's when call, and then chains stub actions onto the result. When
 * captureResults is set, instance-creating invocations store their recorded values for
 * getRecordedValues, and the optional lifecycle brackets the run through enter and exit and
 * resolves beans for instantiate.
 */
package com.zalviren.tir.mocking;

import static com.zalviren.util.TypeHelper.boxType;
import static java.util.Objects.requireNonNull;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassLoadException;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.MockitoStaticMockingMessage;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;
import com.zalviren.fuzztest.shared.proxy.mockito.IStubber;
import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.mocking2.ArgumentMatcher;
import com.zalviren.tir.mocking2.ArgumentMatcherTranslator;
import com.zalviren.tir.mocking2.DoNothingAction;
import com.zalviren.tir.mocking2.NonVoidStubber;
import com.zalviren.tir.mocking2.ReturnValueAction;
import com.zalviren.tir.mocking2.StubAction;
import com.zalviren.tir.mocking2.VoidStubber;
import com.zalviren.tir.executor.DefaultLifecycle;
import com.zalviren.tir.executor.MethodInvoker;
import com.zalviren.tir.executor.MockitoBridge;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.executor.Lifecycle;

import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import lombok.val;

@SuppressWarnings("unchecked")
public class InvocationHelper {

  /**
   * A single shared instance, so getPlaceholder returns the same object every time and an identity
   * comparison against it works.
   */
  private static final Placeholder placeholder = new Placeholder();

  static {
    LogSupport.getLogger(InvocationHelper.class);
  }

  /** Bridge handed to the executor for instance-creating invocations */
  @Nullable private static MockitoBridge defaultContext = null;

  /**
   * Static and shared by every helper loaded by the same class loader; invokeWith passes it to
   * MethodInvoker only when forInstanceCreation is true and passes null otherwise.
   */
  public static void setDefaultContext(@Nullable MockitoBridge context) {
    defaultContext = context;
  }

  /**
   * Both enter and exit do nothing when the helper was created without a lifecycle, so the pair
   * may be called unconditionally around a run.
   */
  public final void enter() {
    if (this.lifecycle != null) {
      this.lifecycle.start();
    }
  }

  public final void exit() {
    if (this.lifecycle != null) {
      this.lifecycle.stop();
    }
  }

  /** Construct a helper configured and typed for testing a {@link Class} */
  public static InvocationHelper forClass(Class<?> type) {
    // The returned helper has checks on, result capture off, recording limited to the given class
    // by a SingleClassFilter, and no lifecycle, so enter, exit and instantiate do nothing on it.
    return create(true, false, type, new SingleClassFilter(type), null);
  }

  public static InvocationHelper create(
      boolean checksEnabled,
      boolean captureEnabled,
      @Nullable Class<?> receiverType,
      @Nullable RecordingFilter recordingFilter,
      @Nullable Lifecycle lifecycle) {
    // The proxy factory is chosen by the receiver's class loader. When its getMockitoProxy is
    // empty, the helper holds a null proxy and any later mocking call fails its non-null
    // assertion.
    val context = contextFor(receiverType);
    return new InvocationHelper(
        checksEnabled,
        captureEnabled,
        receiverType,
        recordingFilter,
        context,
        context.getMockitoProxy().orElse(null),
        lifecycle);
  }

  private final boolean checksEnabled;
  private final boolean captureResults;
  /**
   * The package that field accessibility is judged from in readField and readStaticField. The
   * empty default equals a field's package only when getPackageName yields an empty string for
   * that field.
   */
  private String callerPackage = "";
  /**
   * Written only by the consumer that invokeWith installs for captured instance creations; it
   * stays null until such a call runs.
   */
  private RecordedValues recordedValues;
  /**
   * Used by invokeWith as the class to invoke under for instance creation, and as the source of
   * the loader returned for getSystemClassLoader calls.
   */
  private Class<?> targetClass;
  private final RecordingFilter recordingFilter;
  /**
   * Null when the proxy factory offered no mocking proxy; getInvocationRecorder then returns a
   * NoOpMockRecorder instead.
   */
  @Nullable private MockitoProxy mockito;
  @Nullable private final Lifecycle lifecycle;

  private InvocationHelper(
      boolean checksEnabled,
      boolean captureEnabled,
      @Nullable Class<?> receiverType,
      @Nullable RecordingFilter recordingFilter,
      IsolationProxyFactory context,
      @Nullable MockitoProxy mockito,
      @Nullable Lifecycle lifecycle) {
    this.checksEnabled = checksEnabled;
    this.captureResults = captureEnabled;
    this.targetClass = receiverType;
    this.recordingFilter = recordingFilter;
    this.mockito = mockito;
    this.lifecycle = lifecycle;
  }

  private static IsolationProxyFactory contextFor(@Nullable Class<?> receiverType) {
    // With no receiver type, the helper's own class loader picks the factory.
    return IsolationProxyFactory.getInstance(
        Optional.ofNullable(receiverType)
            .map(Class::getClassLoader)
            .orElse(InvocationHelper.class.getClassLoader()));
  }

  public final void setCallerPackage(String callerPackage) {
    this.callerPackage = callerPackage;
  }

  public static Object identity(Object object) {
    return object;
  }

  public static Object intern(String string) {
    return string.intern();
  }

  public static Object loadClass(final String className, final ClassLoader classLoader) {
    try {
      return ReflectionUtils2.loadClassByName(className, classLoader);
    } catch (final Exception e) {
      // loadClassByName throws its ClassNotFoundException undeclared, so it is caught as Exception.
      throw new ClassLoadException(className, e);
    }
  }

  public static Object getPlaceholder() {
    return placeholder;
  }

  public static void addToList(Object receiver, Object element) {
    assert receiver == null || receiver instanceof List : "Can't cast receiver to List";
    //noinspection unchecked
    ((List<Object>) receiver).add(element);
  }

  public static void addToSet(Object receiver, Object element) {
    assert receiver == null || receiver instanceof Set : "Can't cast receiver to Set";
    //noinspection unchecked
    ((Set<Object>) receiver).add(element);
  }

  public static void putInMap(Object map, Object key, Object value) {
    assert map == null || map instanceof Map : "Can't cast receiver to Map";
    //noinspection unchecked
    ((Map<Object, Object>) map).put(key, value);
  }

  public static void writeField(Object object, Field field, Object value) {
    try {
      // setAccessible runs before every write, so visibility modifiers don't block it; an
      // IllegalAccessException that still occurs surfaces as an AssertionError naming the field.
      field.setAccessible(true);
      field.set(object, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError("Backend: Can't write to field " + field, e);
    }
  }

  public static void writeStaticField(Field field, Object value) {
    try {
      // Unlike writeField, no setAccessible call is made, so the write succeeds only where
      // reflection already permits it and otherwise becomes an AssertionError.
      field.set(null, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError("Backend: Can't write to static field " + field, e);
    }
  }

  public final Object readField(
      @Nullable Object object, ClassTypeTerm receiverType, String fieldName) {
    assert object == null || !object.getClass().isArray() : "Can't read field on array";
    try {
      Field field =
          ReflectionUtils2.findField(receiverType.getRawClass(), fieldName);
      // setAccessible is called only when isAccessible reports the field visible from
      // callerPackage; otherwise field.get runs with the field's existing reflective access, and
      // an IllegalAccessException becomes an AssertionError.
      if (isAccessible(field, callerPackage)) {
        field.setAccessible(true);
      }
      // For a static field the object argument is ignored, so a null object works there.
      return field.get(object);
    } catch (ReflectiveOperationException e) {
      // findField throws its NoSuchFieldException undeclared; this catch takes it with the rest.
      throw new AssertionError("Can't read field " + fieldName, e);
    }
  }

  public final Object readStaticField(Field field) {
    try {
      if (isAccessible(field, callerPackage)) {
        field.setAccessible(true);
      }
      return field.get(null);
    } catch (IllegalAccessException e) {
      throw new AssertionError("Can't read static field " + field, e);
    }
  }

  public static Object readFieldOf(TypeDescriptor2 type, Object object, String fieldName) {
    // get on the Optional throws NoSuchElementException when the descriptor has no raw class; the
    // assertion then checks that findField located the field.
    val field = ReflectionUtils2.findField(type.getOptionalRawClass().get(), fieldName);
    assert field != null
        : String.format("Class '%s' doesn't declare/inherit field '%s'", type, fieldName);
    // Unlike readField, access is forced regardless of callerPackage.
    field.setAccessible(true);
    try {
      return field.get(object);
    } catch (IllegalAccessException e) {
      val message = String.format("Unable to read field '%s' of class '%s'", fieldName, type);
      throw new AssertionError(message, e);
    }
  }

  public static void writeFieldOf(TypeDescriptor2 type, Object object, String fieldName, Object value) {
    val field = ReflectionUtils2.findField(type.getOptionalRawClass().get(), fieldName);
    assert field != null
        : String.format("Class '%s' doesn't declare/inherit field '%s'", type, fieldName);
    field.setAccessible(true);
    try {
      field.set(object, value);
    } catch (IllegalAccessException e) {
      val message = String.format("Unable to write field '%s' of class '%s'", fieldName, type);
      throw new AssertionError(message, e);
    }
  }

  public static Object arrayLength(Object array) {
    assert array != null && array.getClass().isArray() : "Can't read array length on null or non-array";
    // The int length is autoboxed to an Integer because the method returns Object.
    return Array.getLength(array);
  }

  public static Object asIs(Object returnValue) {
    return returnValue;
  }

  @SneakyThrows
  public static void setArrayElement(Object array, int index, Object value)
      throws InvocationTargetException {
    try {
      // Array.set unboxes and widens for primitive arrays. A mismatched type, or a null put into a
      // primitive array, gives IllegalArgumentException, and a bad index gives
      // ArrayIndexOutOfBoundsException; both are rethrown wrapped in InvocationTargetException.
      Array.set(array, index, value);
    } catch (final IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      throw new InvocationTargetException(e);
    }
  }

  public final void applyMockActions(
      ArgumentFlags flags,
      Object receiver,
      List<ArgumentMatcher<Object>> parameters,
      List<StubAction<Object>> mockActions)
      throws InstantiationException, IllegalAccessException, InvocationTargetException {
    // Preconditions are at least one action, a mocking proxy and a non-null receiver. For static
    // methods the receiver is an IMockedStatic, such as one returned by staticMockOf.
    assert !mockActions.isEmpty() : "Mocking - no mock actions given";
    assert mockito != null : "Expected non-null mockito";
    requireNonNull(receiver, "Mocking - need receiver for mocked method");
    // Every step from matcher translation to stub registration runs inside the scope opened by
    // switchToCodeUnderOurControl, which closes when the try block exits, including on exceptions.
    try (val ignore = ExecutionContext.switchToCodeUnderOurControl()) {
      if (flags.isStatic()) {
        assert mockito != null : "Expected non-null mockito";
        assert flags.isStatic() : String.format("Expected %s is static", flags.getName());
        List<Object> transformedParameters = resolveArguments(mockito, parameters);
        // Static methods are stubbed through the IMockedStatic receiver, whose when takes a lambda
        // that invokes the method with the translated matchers.
        applyStubActions(
            ((IMockedStatic<?>) receiver)
                .when(() -> invokeWith(flags, receiver, transformedParameters, false)),
            mockActions);
      } else if (flags.getReturnType().equals(TypeTerms.voidType)) {
        // Void methods follow the doX().when(mock).method(args) form. Only the first action builds
        // the stubber; the mock returned by when(receiver) is then called with the matchers, and
        // that call records the stub. With several doNothing actions, the later ones add nothing.
        assert mockActions.stream().noneMatch(action -> action instanceof ReturnValueAction)
            : "Mocking - void methods can't return values";
        assert mockActions.size() == 1
                || mockActions.stream().allMatch(action -> action instanceof DoNothingAction)
            : "Only one mock action is or multiple doNothing actions are supported for void methods.";
        assert mockito != null : "Expected non-null mockito";
        assert !flags.isStatic() : String.format("Expected %s is not static", flags.getName());
        invokeWith(
            flags,
            ((IStubber) mockActions
                .get(0)
                .accept(new VoidStubber(mockito)))
                .when(receiver),
            resolveArguments(mockito, parameters),
            false);
      } else {
        // Non-void methods use when(mock.method(args)). The call on the mock with matchers marks
        // the invocation being stubbed, and the ongoing stubbing then receives each action in
        // order.
        assert mockActions.stream().noneMatch(action -> action instanceof DoNothingAction)
            : "Mocking - non-void methods can't return without value";
        assert mockito != null : "Expected non-null mockito";
        assert !flags.isStatic() : String.format("Expected %s is not static", flags.getName());
        List<Object> transformedParameters = resolveArguments(mockito, parameters);
        applyStubActions(
            mockito.when(invokeWith(flags, receiver, transformedParameters, false)), mockActions);
      }
    } catch (MockStaticException e) {
      // A failure to create or use a static mock is reported as a BaseException carrying a
      // MockitoStaticMockingMessage.
      throw new BaseException(new MockitoStaticMockingMessage(e));
    }
  }

  private static List<Object> resolveArguments(MockitoProxy mockito, List<ArgumentMatcher<Object>> parameters) {
    // Each matcher is turned into the proxy's argument matcher by visiting it with
    // ArgumentMatcherTranslator. Order is kept, so position i still lines up with parameter i.
    return parameters.stream()
        .map(m -> m.accept(new ArgumentMatcherTranslator(mockito)))
        .collect(Collectors.toList());
  }

  private static void applyStubActions(IOngoingStubbing<?> ongoingStubbing, List<StubAction<Object>> mockActions) {
    boolean stubbed = false;
    try {
      for (StubAction<Object> mockAction : mockActions) {
        // Each action's result replaces ongoingStubbing, so the next action is applied to the
        // chain the previous one produced.
        ongoingStubbing = (IOngoingStubbing<?>) mockAction.accept(new NonVoidStubber(ongoingStubbing));
        stubbed = true;
      }
    } finally {
      // If no action was applied, because the list was empty or the first accept threw, the
      // finally block completes the stubbing started by when with thenThrow(AssertionError.class);
      // any exception from accept still propagates.
      if (!stubbed) {
        ongoingStubbing.thenThrow(AssertionError.class);
      }
    }
  }

  public final void verifyInvocationCount(ArgumentFlags method, Object object, int count) {
    assert mockito != null : "Expected non-null mockito";
    // With checks disabled, nothing is read and no failure can occur; the non-null proxy assertion
    // still runs first.
    if (checksEnabled) {
      try (val ignore = ExecutionContext.switchToCodeUnderOurControl()) {
        MockInvocationRecorder recorder = mockito.getMockInvocationRecorder();
        // For a static mock, the counts are keyed by the mocked class rather than by the
        // IMockedStatic handle.
        Object subject = (object instanceof IMockedStatic) ? ((IMockedStatic<?>) object).getMockedClass() : object;
        // A method with no recorded calls counts as 0, so verifying a count of 0 passes for a
        // never-called method; any other difference from count throws UnexpectedInvocationCount.
        int actual =
            recorder
                .getMockMethodInvocations()
                .getStubbedMethodCountsFor(subject)
                .getOrDefault((Method) method.getExecutable(), 0l)
                .intValue();
        if (actual != count) {
          throw new UnexpectedInvocationCount();
        }
      }
    }
  }

  public static Object getArrayElement(Object array, int index) {
    return Array.get(array, index);
  }

  @SneakyThrows
  public static Object newArray(int size, TypeDescriptor2 descriptor)
      throws InvocationTargetException {
    Pair pair = TypeTerms.splitArrayType(descriptor);
    val componentType = (ClassTypeTerm) pair.first;
    // levels is the split's level count plus one, and only the outermost dimension gets size. If
    // the split yields 1, lengths is {size, 0}, so size 3 builds a 3-by-0 array of componentType
    // whose three inner arrays are empty.
    val levels = ((Integer) pair.second) + 1;
    val lengths = new int[levels];
    Arrays.fill(lengths, 0);
    lengths[0] = size;
    try {
      return Array.newInstance(componentType.getRawClass(), lengths);
    } catch (final IllegalArgumentException | NegativeArraySizeException e) {
      throw new InvocationTargetException(e);
    }
  }

  public static Object newArrayFrom(TypeDescriptor2 type, List<Object> elements) {
    assert type.getOptionalRawClass().isPresent()
        : "Arrays can only be constructed over concrete types, got " + type;

    // The descriptor here is the component type, not the array type: a raw class String with three
    // elements gives a String[3].
    Object array = Array.newInstance(type.getOptionalRawClass().get(), elements.size());
    // Array.set unboxes for primitive component types, so a null or mistyped element throws
    // IllegalArgumentException. Unlike in setArrayElement, that exception is not wrapped here.
    for (int i = 0; i < elements.size(); i++) Array.set(array, i, elements.get(i));

    return array;
  }

  public final Object instantiate(TypeDescriptor2 receiverType, @Nullable String name) {
    // Without a lifecycle there is nothing to resolve beans from, so null is returned; otherwise
    // the lifecycle resolves the bean by type and optional name.
    if (lifecycle == null) return null;
    return lifecycle.resolve(new BeanReference(receiverType, name));
  }

  public final Object mockOf(TypeDescriptor2 type) {
    assert mockito != null : "Expected non-null mockito";
    assert type.getOptionalRawClass().isPresent() : "Mocking requires a concrete type, got " + type;
    try (val ignore = ExecutionContext.switchToCodeUnderOurControl()) {
      return mockito.stub(type.getOptionalRawClass().get());
    }
  }

  public final IMockedStatic<?> staticMockOf(TypeDescriptor2 type) {
    assert mockito != null : "Expected non-null mockito";
    assert type.getOptionalRawClass().isPresent() : "Static mocking requires a concrete type, got " + type;
    try (val ignore = ExecutionContext.switchToCodeUnderOurControl()) {
      // Returns the handle that is later passed as the receiver to applyMockActions and
      // verifyInvocationCount; proxy failures become a BaseException, as in stubbing.
      return mockito.staticStub(type.getOptionalRawClass().get());
    } catch (MockStaticException e) {
      throw new BaseException(new MockitoStaticMockingMessage(e));
    }
  }

  public final Object invokeMethod(ArgumentFlags method, List<Object> parameterValues)
      throws InvocationTargetException {
    try {
      // Calls with a null receiver and turns reflective setup errors into an AssertionError, while
      // exceptions thrown by the target still leave as InvocationTargetException.
      return invokeWith(method, null, parameterValues, false);
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
      throw new AssertionError(
          "Can't invoke method " + method + " with arguments " + parameterValues, e);
    }
  }

  public final Object invokeWith(
      ArgumentFlags method, @Nullable Object receiver, List<Object> parameters, boolean forInstanceCreation)
      throws InstantiationException, IllegalAccessException, InvocationTargetException {
    requireNonNull(method, "Need method to execute");
    requireNonNull(parameters, "Need method argument vector to execute");

    // Calls to ClassLoader.getSystemClassLoader() yield the target class's loader instead
    Executable executable = method.getExecutable();
    if (executable.getDeclaringClass() == ClassLoader.class
        && executable.getName().equals("getSystemClassLoader")) {
      return targetClass.getClassLoader();
    }

    // Results are captured only for instance creation with captureResults on. The consumer
    // overwrites recordedValues, so getRecordedValues reflects the latest captured creation.
    val outputConsumer =
        forInstanceCreation && captureResults
            ? (Consumer<RecordedValues>) values -> recordedValues = values
            : null;

    // Instance creation runs under targetClass, the helper's receiver type, while ordinary calls
    // run under the method's declaring type; this class goes to MethodInvoker together with the
    // recording filter.
    Class<?> invocationClass =
        forInstanceCreation
            ? targetClass
            : method.getDeclaringType().getRawClass();

    return MethodInvoker.invoke(
        method.getExecutable(),
        invocationClass,
        recordingFilter,
        receiver,
        parameters.toArray(),
        forInstanceCreation ? defaultContext : null,
        null,
        forInstanceCreation,
        outputConsumer);
  }

  /**
   * Converts a Character to int when the boxed target type is a Number subtype, then narrows or
   * widens any Number to the exact primitive target. For example, 'A' with an int target becomes
   * 65, and a Long 300 with a byte target becomes 44, since only the low eight bits survive.
   * Values that are not numbers, and numbers whose target is none of the six listed types, come
   * back unchanged.
   */
  public final Object coerce(Object value, TypeDescriptor2 type) {
    // Unwrap characters but re-wrap them as numbers
    while (value instanceof Character
        && TypeTerms.isSubtype(boxType(type), TypeTerms.numberType)) value = (int) (Character) value;

    // A Character aimed at a char target arrives here unchanged, because Character is not a Number
    // subtype, and is returned as is.
    if (!(value instanceof Number)) return value;
    Number number = (Number) value;
    if (type.equals(TypeTerms.intType)) return number.intValue();
    if (type.equals(TypeTerms.doubleType)) return number.doubleValue();
    if (type.equals(TypeTerms.longType)) return number.longValue();
    if (type.equals(TypeTerms.byteType)) return number.byteValue();
    if (type.equals(TypeTerms.shortType)) return number.shortValue();
    if (type.equals(TypeTerms.floatType)) return number.floatValue();
    return value;
  }

  public final void assertArrayEquals(@Nullable Object actual, @Nullable Object expected, boolean negate) {
    assert actual == null || actual.getClass().isArray()
        : "Array equality assertion - need array as actual value";
    assert expected == null || expected.getClass().isArray()
        : "Array equality assertion - need array as expected value";

    if (checksEnabled) {
      boolean result;
      // Arrays with different component types are never equal, even an int[] and an Integer[]
      // holding the same numbers. Reference arrays use the Object[] overload, which compares
      // elements with equals, so nested arrays match only when they are the same objects.
      if (actual != null && expected != null) {
        if (!actual.getClass().getComponentType().equals(expected.getClass().getComponentType())) {
          result = false;
        } else if (actual.getClass().getComponentType().isPrimitive()) {
          if (actual.getClass().getComponentType().equals(char.class)) {
            result = Arrays.equals((char[]) actual, (char[]) expected);
          } else if (actual.getClass().getComponentType().equals(byte.class)) {
            result = Arrays.equals((byte[]) actual, (byte[]) expected);
          } else if (actual.getClass().getComponentType().equals(boolean.class)) {
            result = Arrays.equals((boolean[]) actual, (boolean[]) expected);
          } else if (actual.getClass().getComponentType().equals(short.class)) {
            result = Arrays.equals((short[]) actual, (short[]) expected);
          } else if (actual.getClass().getComponentType().equals(int.class)) {
            result = Arrays.equals((int[]) actual, (int[]) expected);
          } else if (actual.getClass().getComponentType().equals(long.class)) {
            result = Arrays.equals((long[]) actual, (long[]) expected);
          } else if (actual.getClass().getComponentType().equals(float.class)) {
            // The float and double overloads compare bit patterns, so NaN equals NaN and 0.0
            // differs from -0.0.
            result = Arrays.equals((float[]) actual, (float[]) expected);
          } else if (actual.getClass().getComponentType().equals(double.class)) {
            result = Arrays.equals((double[]) actual, (double[]) expected);
          } else {
            throw new RuntimeException("assertArrayEquals: unreachable code was reached!*$!?");
          }
        } else {
          result = Arrays.equals((Object[]) actual, (Object[]) expected);
        }
      } else {
        // When either array is null, equality holds only if both are null.
        result = actual == expected;
      }
      // negate flips the expectation: with negate false a mismatch throws, and with negate true a
      // match throws.
      if (result == negate) throw new AssertArrayEqualsFailure();
    }
  }

  public final void assertEquals(Object actual, Object expected, boolean negate) {
    if (checksEnabled) {
      // Objects.equals treats two nulls as equal and otherwise uses actual's equals.
      boolean result = Objects.equals(actual, expected);
      if (result == negate) throw new AssertEqualsFailure();
    }
  }

  public final void assertSame(Object actual, Object expected, boolean negate) {
    if (checksEnabled) {
      // This is reference identity, so two equal but distinct strings fail when negate is false.
      boolean result = actual == expected;
      if (result == negate) throw new AssertSameFailure();
    }
  }

  public final void assertTypeMatch(Object actual, TypeDescriptor2 expectedType, boolean negate) {
    if (checksEnabled) {
      // A null actual never matches any type, so with negate true a null passes. matchesClass
      // receives a predicate that tests whether a class accepts actual's runtime class.
      boolean result = actual != null && expectedType.matchesClass(type -> type.isAssignableFrom(actual.getClass()));
      if (result == negate) throw new AssertTypeFailure();
    }
  }

  private static boolean isAccessible(Field field, String callerPackage) {
    // A missing or synthetic field counts as not accessible, so the read leaves its accessibility
    // unchanged.
    if (field == null || field.isSynthetic()) {
      return false;
    }
    int modifiers = field.getModifiers();
    String fieldPackage = ClassNames.getPackageName(field.getDeclaringClass());
    return isAccessibleFrom(modifiers, fieldPackage, callerPackage);
  }

  private static boolean isAccessibleFrom(int modifiers, String fieldPackage, String callerPackage) {
    // In the same package, anything but private qualifies, so package-private and protected fields
    // count; in another package, only public ones do. For example, a protected field in p.q is
    // accessible from caller "p.q" but not from "p".
    return fieldPackage.equals(callerPackage)
        ? !Modifier.isPrivate(modifiers)
        : Modifier.isPublic(modifiers);
  }

  public final RecordedValues getRecordedValues() {
    // Null until an instance creation with capture enabled has run.
    return recordedValues;
  }

  public final MockInvocationRecorder getInvocationRecorder() {
    return mockito != null ? mockito.getMockInvocationRecorder() : new NoOpMockRecorder();
  }

  /** Base class of the failures thrown by the assertion helpers when checks are enabled. */
  public static class MockingAssertionFailure extends RuntimeException {}

  public static final class AssertArrayEqualsFailure extends MockingAssertionFailure {}

  public static final class AssertEqualsFailure extends MockingAssertionFailure {}

  public static final class AssertTypeFailure extends MockingAssertionFailure {}

  public static final class AssertSameFailure extends MockingAssertionFailure {}

  /**
   * None of these failure types carries a message, so the class itself identifies which check
   * failed; this one is thrown by verifyInvocationCount.
   */
  public static final class UnexpectedInvocationCount extends MockingAssertionFailure {}

  /**
   * Builds helpers with checks on and recording off by default; the fluent setters change these
   * for every later createHelper call.
   */
  public static class DefaultHelperFactory implements HelperFactory {

    private boolean mockingChecks = true;
    private boolean recordingEnabled = false;

    public final DefaultHelperFactory setMockingChecks(boolean mockingChecks) {
      this.mockingChecks = mockingChecks;
      return this;
    }

    public final DefaultHelperFactory setRecordingEnabled(boolean recordingEnabled) {
      this.recordingEnabled = recordingEnabled;
      return this;
    }

    @Override
    public final InvocationHelper createHelper(
        GenerationContext context,
        Attribute attribute,
        ClassTypeTerm receiverType,
        RecordingFilter recordingFilter) {
      // Each helper gets the receiver's raw class, the given filter and its own new
      // DefaultLifecycle.
      return create(
          mockingChecks,
          recordingEnabled,
          receiverType.getRawClass(),
          recordingFilter,
          new DefaultLifecycle());
    }
  }

  /** Singleton marker object returned by {@link #getPlaceholder()} */
  static final class Placeholder {
    private Placeholder() {}
  }
}
