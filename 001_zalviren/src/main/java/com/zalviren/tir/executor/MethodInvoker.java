package com.zalviren.tir.executor;

import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.constraints.reflect.CollectionConstraints;
import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.symbolic.rules.MethodRule;
import com.zalviren.symbolic.rules.ValueRule;
import com.zalviren.cover.agent.coverage.ClassCoverageRecording;
import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.commons.io.CaptureScope;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.clock.ClockMethods;
import com.zalviren.fuzztest.shared.CriticalSection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Invokes executables reflectively. As a MethodRule it models contains(Object) and remove(Object)
 * on Collection types.
 */
public class MethodInvoker implements MethodRule {

  /**
   * Invokes the given {@link Executable} reflectively, with the context class loader set to that
   * of {@code testClass}, optionally recording class coverage, values, writes and reads.
   *
   * @param executable the method or constructor to call
   * @param testClass class whose class loader is used as context class loader
   * @param ignoreEncodings filter for the class coverage recording
   * @param target receiver of a method call
   * @param input the arguments
   * @param argSnapshots records writes during the call, if not {@code null}
   * @param argSnapshotsAfter records reads during the call, if not {@code null}
   * @param coverage whether to record class coverage
   * @param recordedValuesConsumer receives the recorded values, if not {@code null}
   * @return the result of the call, or the runtime value for clock methods
   */
  @SneakyThrows
  public static Object invoke(
      Executable executable,
      Class<?> testClass,
      @Nullable RecordingFilter ignoreEncodings,
      @Nullable Object target,
      Object[] input,
      @Nullable MockitoBridge argSnapshots,
      @Nullable MockitoBridge argSnapshotsAfter,
      boolean coverage,
      @Nullable Consumer<Runtime.RecordedValues> recordedValuesConsumer) {
    Executable executableToCall = executable;
    // A public member reachable through public classes is called directly, with no accessibility
    // change.
    if (!(isPublicAccessible(executable.getDeclaringClass())
        && Modifier.isPublic(executable.getModifiers()))) {
      // Constructors, static methods and non-public members are opened with setAccessible. No
      // public declaration elsewhere is searched for them.
      if (executable instanceof Constructor
          || Modifier.isStatic(executable.getModifiers())
          || !Modifier.isPublic(executable.getModifiers())) {
        // Constructors, static and non-public members are made accessible directly
        executable.setAccessible(true);
      } else {
        // Look for a publicly accessible declaration of the method in the
        // declaring class, its superclasses and its interfaces.

        final Stack<Class<?>> classesToVisit = new Stack<>();
        // Interfaces reachable along several paths are examined only once.
        final Set<Class<?>> classesVisited = new LinkedHashSet<>();
        classesToVisit.push(executable.getDeclaringClass());
        final String methodName = ((Method) executable).getName();
        final Class<?>[] parameterTypes = executable.getParameterTypes();
        boolean foundPublicMethod = false;
        // Depth-first search over a stack. Interfaces are pushed after the superclass and so are
        // visited first. Sorted lists keep the chosen declaration deterministic.
        while (!classesToVisit.isEmpty()) {
          final Class<?> nextClass = classesToVisit.pop();
          if (!classesVisited.add(nextClass)) {
            continue;
          }

          // Only a publicly accessible class can supply the replacement. A method matches by name
          // and exact parameter types.
          if (isPublicAccessible(nextClass)) {
            final Optional<Method> maybeMethod =
                ReflectionUtils.getMethodsSorted(nextClass)
                    .stream()
                    .filter(
                        m -> m.getName().equals(methodName)
                            && Arrays.equals(m.getParameterTypes(), parameterTypes))
                    .findFirst();
            if (maybeMethod.isPresent()) {
              executableToCall = maybeMethod.get();
              foundPublicMethod = true;
              break;
            }
          }
          if (nextClass.getSuperclass() != null) {
            classesToVisit.push(nextClass.getSuperclass());
          }
          ReflectionUtils.getInterfacesSorted(nextClass).stream().forEach(classesToVisit::push);
        }
        // Falls back to opening the original member when no public declaration exists.
        if (!foundPublicMethod) {
          executable.setAccessible(true);
        }
      }
    }

    // Call the method under test using reflection
    Object result;

    // Set the context class loader to the test class's loader for the duration
    // of the method under test.
    final ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
    // Set before the try, so the finally always restores the previous loader.
    Thread.currentThread().setContextClassLoader(testClass.getClassLoader());
    // A null resource is not closed, so coverage recording is entered only when requested.
    // Resources close in reverse order, so this closes last.
    try (ClassCoverageRecording classCoverage =
        coverage ? new ClassCoverageRecording(ignoreEncodings) : null) {

      if (recordedValuesConsumer != null) {
        Runtime.startRecordingValues(testClass);
      }
      // Closing this stops value recording and hands the values to the consumer once the call has
      // finished, even if it threw.
      try (CriticalSection recordValuesToFile =
          recordedValuesConsumer == null
              ? null
              : () -> {
                    final Runtime.RecordedValues values = Runtime.stopRecordingValues();
                    values.print();
                    recordedValuesConsumer.accept(values);
                  }) {

        try (final CaptureScope oectsRunScope = new CaptureScope()) {
          // Started before the try so that closing writeRecording always stops it.
          if (argSnapshots != null) {
            argSnapshots.startRecordingWrites();
          }
          try (CriticalSection writeRecording =
              argSnapshots == null ? null : argSnapshots::stopRecordingWrites) {
            // Started before the try so that closing readRecording always stops it.
            if (argSnapshotsAfter != null) {
              argSnapshotsAfter.startRecordingReads();
            }
            try (CriticalSection readRecording =
                argSnapshotsAfter == null ? null : argSnapshotsAfter::stopRecordingReads) {

              if (executableToCall instanceof Method) {
                // Exceptions thrown by the target arrive wrapped by reflection. @SneakyThrows lets
                // checked exceptions leave this method undeclared.
                result = ((Method) executableToCall).invoke(target, input);
              } else {
                result = ((Constructor<?>) executableToCall).newInstance(input);
              }
            }
          }
        }
      }
    } finally {
      Thread.currentThread().setContextClassLoader(previousContextClassLoader);
    }

    // Use the runtime value for clock methods, if there is one.
    return ClockMethods.invokeRuntimeMethod(MethodSignature.fromExecutable(executable)).orElse(result);
  }

  /**
   * Walks outward through the enclosing classes. A nested class counts only if it and every
   * enclosing class are public and none is anonymous or local.
   */
  private static boolean isPublicAccessible(Class<?> klass) {
    Class<?> curr = klass;
    while (curr != null) {
      if (curr.isAnonymousClass() || curr.isLocalClass() || !Modifier.isPublic(curr.getModifiers())) {
        return false;
      }
      curr = curr.getDeclaringClass();
    }
    return true;
  }

  private final ClassLoader classLoader;

  public MethodInvoker(
      ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public boolean matches(MethodSignature signature) {
    // Matches only Collection types whose boolean contains(Object) or remove(Object) is called.
    if (!ValueRule.isAssignable(classLoader, Collection.class, signature.className)) {
      return false;
    }
    if (!(signature.toSignatureString().endsWith(".contains:(Ljava/lang/Object;)Z")
        || signature.toSignatureString().endsWith(".remove:(Ljava/lang/Object;)Z"))) {
      return false;
    }
    return true;
  }

  @Override
  public Provenance evaluate(List<? extends Provenance> arguments) {
    // The result carries the first argument's provenance unchanged.
    return arguments.get(0);
  }

  @Override
  public void apply(
      ConstraintSet constraints, MethodSignature signature, List<? extends Provenance> arguments) {
    // Only a constant second argument adds an indexed value to the collection constraints. Other
    // arguments leave the constraints unchanged.
    Provenance element = arguments.get(1);
    if (element instanceof ConstantExpression) {
      CollectionConstraints collectionConstraint = constraints.collectionConstraint();
      collectionConstraint.addNewIndex().addObjectConstraint(((ConstantExpression) element).value);
    }
  }
}
