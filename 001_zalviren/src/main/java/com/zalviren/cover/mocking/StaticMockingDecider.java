package com.zalviren.cover.mocking;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ClassLoadingUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.mockito.MockitoVersionInfo;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Determines which static classes we should mock for a given {@link Environment}.
 *
 * <p>Should only be instantiated by {@link #create}, and only used if
 * {@link #isStaticMockingSupported} returns true.
 *
 * @see MockitoVersionInfo#isInlineMockMaker() static mocking is only possible if Mockito's
 *     experimental inline mock maker is loaded.
 */
public class StaticMockingDecider implements StackTraceFilter {
  private static final Logger log = LogSupport.getLogger(StaticMockingDecider.class);

  private final ClassLoaderProvider context;
  private final List<String> classNames;
  private final List<String> staticClassNames;

  /**
   * Constructs a {@link StaticMockingDecider} if it's supported in the {@code context} provided,
   * otherwise returns {@link StackTraceFilter#EMPTY}.
   */
  public static StackTraceFilter create(ClassLoaderProvider context, List<String> classNames) {
    // The version info is built from the context's class loader, so it describes the Mockito that
    // the generated tests will see.
    MockitoVersionInfo mockitoVersionInfo = new MockitoVersionInfo(context.getClassLoader());
    return isStaticMockingSupported(context, mockitoVersionInfo)
        ? new StaticMockingDecider(mockitoVersionInfo, context, classNames)
        : StackTraceFilter.EMPTY;
  }

  /**
   * Constructs a {@link StaticMockingDecider} which keeps those of the given classes that have
   * static methods that can be mocked.
   *
   * @param mockitoVersionInfo The Mockito version information of the context
   * @param context The context of the mockito version present within the generated tests
   * @param classNames The candidate class names
   *
   * @throws AssertionError If assertions are enabled and static mocking isn't supported in the
   * given context.
   */
  private StaticMockingDecider(
      MockitoVersionInfo mockitoVersionInfo, ClassLoaderProvider context, List<String> classNames) {
    // This is checked only when assertions are enabled; create already guarantees it.
    assert isStaticMockingSupported(context, mockitoVersionInfo)
        : "Static mocking must be supported to build the default static mocking decider";
    this.context = context;
    this.classNames = classNames;
    // With no candidates, no class loading is attempted.
    this.staticClassNames = classNames.isEmpty()
        ? Collections.emptyList()
        : findStaticClasses(classNames, context.getClassLoader());
  }

  @Override
  public final List<String> describeExpression(Environment env) {
    // The result is a copy, so removing the subject never alters staticClassNames.
    List<String> result = new ArrayList<>(staticClassNames);
    if (env.isExcluded()) {
      // The subject class of the environment is removed, leaving only the other classes.
      result.remove(env.getSubject().getName());
    }
    return result;
  }

  /**
   * The checks run in order, and the first one that fails is logged at debug level and decides the
   * result.
   */
  private static boolean isStaticMockingSupported(
      ClassLoaderProvider context, MockitoVersionInfo mockitoInfo) {
    if (!context.getMockitoProxy().isPresent()) {
      log.debug("MockitoProxy not present");
      return false;
    }
    if (!mockitoInfo.isVersion3_4OrLater()) {
      log.debug("Mockito version does not support static mocking. Found: {}",
          mockitoInfo.getVersion());
      return false;
    }

    if (!mockitoInfo.isInlineMockMaker()) {
      log.debug("Mockito inline mock maker not loaded");
      return false;
    }
    return true;
  }

  private static List<String> findStaticClasses(List<String> candidateNames, ClassLoader context) {
    // Duplicates are dropped and the first-seen order kept, e.g. [A, B, A] is checked as [A, B].
    Set<String> namesToFilter = new LinkedHashSet<>(candidateNames);
    List<String> staticClassNames = new ArrayList<>();
    for (String candidateName : namesToFilter) {
      try {
        Class<?> candidate = ClassLoadingUtils.loadClassByName(candidateName, context);
        // A class qualifies only if it declares at least one static method that is not native.
        boolean isStaticClass =
            isMockable(candidate) && ReflectionUtils.anyDeclaredMethodMatches(
                                         candidate, StaticMockingDecider::isStaticNonNative);
        if (isStaticClass) {
          staticClassNames.add(candidateName);
        }
      } catch (ClassNotFoundException e) {
        // Classes that cannot be loaded are skipped.
      }
    }
    return staticClassNames;
  }

  private static boolean isMockable(Class<?> candidate) {
    // java.lang.System is never mocked.
    return !candidate.equals(System.class);
  }

  private static boolean isStaticNonNative(Method method) {
    return Modifier.isStatic(method.getModifiers()) && !Modifier.isNative(method.getModifiers());
  }

  @Override
  public List<String> describeFrame(StackTraceElement frame) {
    // A frame qualifies through its own method name. Any same-named overload that is static and
    // not native counts.
    if (isStaticCallerFrame(frame)) {
      return Collections.singletonList(frame.getClassName());
    }
    // java.lang.Runtime is returned for any of its frames, including those of instance methods.
    switch (frame.getClassName()) {
      case "java.lang.Runtime":
        return Collections.singletonList("java.lang.Runtime");
      default:
        return Collections.emptyList();
    }
  }

  private boolean isStaticCallerFrame(StackTraceElement frame) {
    // Only classes that pass isJdkInternalName and fail isJdkClassName go on to be loaded.
    if (!ClassNames.isJdkInternalName(ClassNames.toInternalName(frame.getClassName()))
        || ClassNames.isJdkClassName(frame.getClassName())) {
      return false;
    }

    try {
      Class<?> candidate = ClassLoadingUtils.loadClassByName(frame.getClassName(), context.getClassLoader());
      if (!StaticMockingDecider.isMockable(candidate)) {
        return false;
      }

      return ReflectionUtils.anyDeclaredMethodMatches(candidate, method -> {
        return method.getName().equals(frame.getMethodName()) && isStaticNonNative(method);
      });
    } catch (ClassNotFoundException nope) {
      // An unloadable frame class contributes nothing, in the same way as a non-matching one.
      return false;
    }
  }
}
