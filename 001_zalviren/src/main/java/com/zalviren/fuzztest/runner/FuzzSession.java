/*
 * Holds the state for fuzzing the methods of one class: a class loader over the user classpath, a
 * class index built during construction, a static-mocking filter, an optional trace reader, and
 * later a Spring proxy and the attribute factories. fuzz first loads the target class on a worker
 * thread and logs its shape; a failure there becomes one ClassLoadingScenario. It then prepares
 * Mockito's agent and Spring on workers, sets the factories and hands the session to
 * ScenarioGenerator, turning any other failure into one ErrorScenario. The factories stay null
 * until fuzz sets them, so getStrategies and findStrategy need a prior fuzz call; close releases
 * the indexer and the class loader.
 */
package com.zalviren.fuzztest.runner;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.fuzztest.i18n.Messages;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.trace.TraceReader;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.sandbox.execution.WorkerThread;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.mocking.StaticMockingDecider;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.engine.Indexer;
import com.zalviren.assertion.generator.support.ClassExclusions;
import com.zalviren.fuzztest.generation2.ClassLoadingScenario;
import com.zalviren.fuzztest.generation2.ErrorScenario;
import com.zalviren.fuzztest.generation2.RunState;
import com.zalviren.fuzztest.generation2.ScenarioGenerator;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

@CallsUserCodeProtected
public class FuzzSession implements AutoCloseable {
  private static Logger logger = LogSupport.getLogger(FuzzSession.class);
  static {
    LogSupport.getVerboseMarker();
  }

  /**
   * Owned by the session and closed in close.
   */
  private final InMemoryClassLoader userClassLoader;
  private Indexer indexReaderFactory;
  private ClassInfoIndex indexReader;
  /**
   * Null until ensureSpringLoaded succeeds; it stays null when SpringProxy.create throws a
   * BaseException.
   */
  @Nullable private SpringProxy springProxy = null;
  /**
   * Set only when the configuration names a trace directory.
   */
  @Nullable private TraceReader traceRecorder = null;
  private RunState state = new RunState();
  /**
   * Null until fuzz assigns the Spring and Mockito factories.
   */
  private List<AttributeFactory> strategies;
  private final RunnerSettings settings;
  private boolean ready = true;
  private StackTraceFilter mockStaticAdapter;

  @DoesNotCallUserCode
  public final List<AttributeFactory> getStrategies() {
    return this.strategies;
  }

  @DoesNotCallUserCode
  public final Optional<AttributeFactory> findStrategy(Attribute type) {
    // Returns the first matching factory in list order; as fuzz puts the Spring factory before the
    // Mockito one, Spring wins when both accept the attribute.
    return this.strategies.stream()
      .filter(strategy -> strategy.isValid(type))
      .findFirst();
  }

  /**
   * Create a new session instance.
   *
   * @param settings Settings for the fuzzer runner.
   * @param javaHomePath Path handed to the indexer.
   * @return A new instance.
   */
  @DoesNotCallUserCode
  public static FuzzSession create(Configuration settings, String javaHomePath) {
    return new FuzzSession(settings, javaHomePath);
  }

  @DoesNotCallUserCode
  private FuzzSession(Configuration config, final String javaHomePath) {
    final Classpath classpath = config.getClasspath();
    // Settings copy their values from the configuration here, before the class loader and the
    // index are built.
    this.settings = new RunnerSettings(config);

    // Spring Boot devtools is left out of the user class loader when Spring is on the classpath
    userClassLoader =
      InMemoryClassLoader.createFromClasspath(Arrays.stream(classpath.toUrls())
        .map(URL::getFile)
        .anyMatch(name -> name.contains("spring-core"))
        ? classpath.withFilteredPaths(path ->
        path.toString().contains("spring-boot-devtools") ? false : true)
        : classpath);

    try {
      this.indexReaderFactory = Indexer.create();
      // Blocks until indexing finishes. A failure of the indexing, including interruption, aborts
      // construction with IllegalStateException; Indexer.create's own failures pass unchanged.
      this.indexReader =
        indexReaderFactory
          .indexAsync(
            javaHomePath, classpath, config.getObserverMethodSpecification())
          .get();
    } catch (InterruptedException | ExecutionException exception) {
      // Only get() throws these exceptions, so indexReaderFactory is already set and close can
      // release both the indexer and the class loader before the exception leaves.
      close();
      throw new IllegalStateException("Failed to create index reader", exception);
    }

    // The static-mocking filter resolves the configured mock-static classes through the user class
    // loader.
    this.mockStaticAdapter =
      StaticMockingDecider.create(
        new ClassLoaderProvider(userClassLoader),
        this.settings.configuration.getMockStaticClasses());

    Optional<Path> traceDirectoryOptional = this.settings.configuration.getTraceDirectory();
    // Without a trace directory the reader stays null, as the nullable getter reflects.
    if (traceDirectoryOptional.isPresent()) {
      this.traceRecorder = TraceReader.open(traceDirectoryOptional.get(), userClassLoader);
    }
  }

  @DoesNotCallUserCode
  public final RunnerSettings getSettings() { return this.settings; }

  @DoesNotCallUserCode
  public final SpringProxy getSpringProxy() {
    // Null before fuzz prepares Spring, or when the proxy could not be created.
    return this.springProxy;
  }

  @DoesNotCallUserCode
  public final InMemoryClassLoader getUserClassLoader() {
    return this.userClassLoader;
  }

  @DoesNotCallUserCode
  public final ClassInfoIndex getIndexReader() {
    return this.indexReader;
  }

  @Nullable
  @DoesNotCallUserCode
  public final TraceReader getTraceRecorder() {
    return this.traceRecorder;
  }

  @DoesNotCallUserCode
  public final boolean isReady() { return this.ready; }

  @DoesNotCallUserCode
  public final RunState getState() { return this.state; };

  @DoesNotCallUserCode
  public final boolean isSandboxDisabled() {
    // True when the SANDBOXING feature is off, as RunnerSettings stores the inverse of that flag.
    return this.settings.sandboxDisabled;
  }

  @DoesNotCallUserCode
  public final StackTraceFilter getMockStaticAdapter() {
    return mockStaticAdapter;
  }

  /**
   * Generate fuzz results for the given methods, which all belong to one class.
   *
   * @param methodSignatures Method signatures of the java classes to be tested
   * @return A list of results
   */
  @CallsUserCodeProtected
  public final List<FuzzResult> fuzz(List<MethodSignature> methodSignatures) {
    StopWatch.createStarted();
    try {
      // The first phase only loads and logs the class; its failures reach the catch below as a
      // BaseException.
      SafeExecutor.run(
        () -> {
          // Looks up the class before proceeding, so we know if it was found
          if (!methodSignatures.isEmpty()) {
            // Only the first signature's class is loaded, since all signatures are expected to
            // share one class.
            final String className = methodSignatures.get(0).getClassName();
            final Class<?> clazz =
              callInWorker(
                () -> {
                  try {
                    // Loading with initialize set to true runs the class's static initializers
                    // here, on the worker thread and under the user class loader.
                    return Class.forName(className, true, this.userClassLoader);
                  } catch (Exception | LinkageError exception) {
                    // Any exception or linkage error becomes a BaseException whose message is
                    // diagnosed together with the violations the security manager has recorded.
                    throw new BaseException(
                      LimitationExceptionUtil.diagnoseClassLoadingException(
                        exception, UserCodeSecurityManager.INSTANCE.getViolations()));
                  }
                });

            logger.debug("Class information:");
            final List<Class<?>> interfaces = ReflectionUtils.getInterfacesSorted(clazz);
            if (!interfaces.isEmpty()) {
              logger.debug(
                "  Implements: {}",
                interfaces.stream().map(Class::toString).collect(Collectors.joining(", ")));
            }
            final Class<?> superClass = clazz.getSuperclass();
            // Interfaces and primitives have no superclass, and Object adds nothing, so both cases
            // are left out of the log.
            if (null != superClass && superClass != Object.class) {
              logger.debug("  Extends: {}", superClass);
            }
            final List<Annotation> declaredAnnotations =
              ReflectionUtils.getDeclaredAnnotationsSorted(clazz);
            if (!declaredAnnotations.isEmpty()) {
              logger.debug(
                "  Class annotations: {}",
                declaredAnnotations.stream()
                  .map(Annotation::toString)
                  .collect(Collectors.joining(", ")));
            }
            logger.debug(
              "  Fields: {}",
              (ReflectionUtils.getDeclaredFieldsSorted(clazz)
                .stream()
                .map(Field::toString)
                .collect(Collectors.joining(", "))));
            logger.debug(
              "  Constructors: {}",
              (ReflectionUtils.getDeclaredConstructorsSorted(clazz)
                .stream()
                .map(Constructor::toString)
                .collect(Collectors.joining(", "))));
            logger.debug(
              "  Methods: {}",
              (ReflectionUtils.getDeclaredMethodsSorted(clazz)
                .stream()
                .map(Method::toString)
                .collect(Collectors.joining(", "))));
          }
          // The callable returns null because only the class loading and logging matter.
          return null;
        },
        WrapThrowableInBaseException::run,
        null);
    } catch (BaseException baseException) {
      // The whole method group is reported as one class-loading scenario with the failure message,
      // and the second phase is skipped.
      return Collections.singletonList(
        new ClassLoadingScenario(
          new MethodGroup(methodSignatures),
          userClassLoader,
          indexReader,
          baseException.getBaseMessage()));
    }

    try {
      return SafeExecutor.run(
        () -> {
            // With no signatures, the first phase did nothing and this returns an empty list
            // before any Mockito or Spring setup.
            if (methodSignatures.isEmpty()) {
              return Collections.emptyList();
            }

            ClassExclusions.checkpoint("Selecting scenarios");

            // The class loader lock timeout is six times the per-method soft timeout.
            long classLoaderTimeout = 6L * this.settings.perMethodTimeouts.getSoftTimeout().toMillis();
            // With a 5000 ms soft timeout, for example, the lock timeout becomes 30000 ms; it is
            // set before any of the worker calls below.
            WorkerThread.setClassLoaderLockTimeoutMillis(classLoaderTimeout);

            callInWorker(
              () -> {
                // The relaxed permissions and the resource stream are both closed when the try
                // block ends, so the relaxation covers only the agent install.
                try (
                  UserCodeExecutionPolicy.RelaxPermissionsForByteBuddyInitialization initializor =
                    new UserCodeExecutionPolicy.RelaxPermissionsForByteBuddyInitialization();
                  InputStream mockMaker =
                    userClassLoader.getResourceAsStream(
                      "mockito-extensions/org.mockito.plugins.MockMaker")) {
                  if (mockMaker != null) {
                    final String value =
                      IOUtils.toString(mockMaker, StandardCharsets.UTF_8.name()).trim();

                    // The resource value is trimmed, so a trailing newline still matches; the
                    // short alias and the full class name are both accepted.
                    if ("mock-maker-inline".equals(value)
                      || "org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker".equals(
                      value)) {
                      /*
                         The inline mock maker needs the ByteBuddyAgent attached to the JVM,
                         so attach it here with relaxed permissions.
                       */
                      Class<?> byteBuddyAgent =
                        Class.forName("net.bytebuddy.agent.ByteBuddyAgent");

                      Method install = byteBuddyAgent.getMethod("install");
                      // install is static, hence the null receiver.
                      install.invoke(null);
                    }
                  }
                } catch (IllegalStateException e) {
                  /* ByteBuddy can throw an IllegalStateException if it is unable to attach itself to the JVM,
                   so just warn */
                  logger.warn(Messages.failed_to_initialise_byte_buddy, e);
                } catch (ReflectiveOperationException | IOException ignored) {
                }
                return null;
              });
            callInWorker(
              () -> {
                ensureSpringLoaded();
                return null;
              });

            // The Spring factory reads springProxy through a supplier when it is used rather than
            // now, and its Mockito supplier may yield null.
            this.strategies =
              Arrays.asList(
                new SpringAttributeFactory(
                  () -> springProxy,
                  () -> getSpringMockitoProxy()
                ),
                new MockitoFramework(
                  userClassLoader));

            callInWorker(
              () -> {
                // query whether the inline mock maker is loaded, if Mockito is on the classpath
                Optional<MockitoProxy> mockitoProxyOptional =
                  new ClassLoaderProvider(this.userClassLoader).getMockitoProxy();
                if (mockitoProxyOptional.isPresent()) {
                  // The result is discarded; the call is made only for its effect inside the
                  // worker.
                  mockitoProxyOptional.get().isInlineMockMakerLoaded();
                }
                return null;
              });

            // The generator is created only after Spring and the factories are set, because it is
            // handed the whole session.
            ScenarioGenerator scenarioGenerator = new ScenarioGenerator(this);
            return scenarioGenerator.generateScenarios(methodSignatures);
        },
        WrapThrowableInBaseException::run,
        null);
    } catch (BaseException baseException) {
      // Any failure after the class loaded is reported as one error scenario for the whole method
      // group.
      return Collections.singletonList(
        new ErrorScenario(
          new MethodGroup(methodSignatures), baseException.getBaseMessage()));
    }
  }

  @Override
  @DoesNotCallUserCode
  public void close() {
    // If Indexer.create throws, the constructor never reaches close, so indexReaderFactory is set
    // whenever this runs from there.
    indexReaderFactory.close();
    try {
      // An IOException while closing the loader is swallowed, so close never throws it.
      userClassLoader.close();
    } catch (IOException ioException) {
      // Ignored
    }

  }

  @CallsUserCodeUnprotected
  private void ensureSpringLoaded() {
    // Only the first successful creation is kept; after a failed attempt, the next call tries
    // again.
    if (null == this.springProxy) {
      ClassExclusions.checkpoint("Loading Spring Lite proxy");
      try {
        this.springProxy = SpringProxy.create(userClassLoader);
      } catch (BaseException baseException) {
        // Ignore
        baseException.getMessage();
      }
    }
  }

  @CallsUserCodeProtected
  private <T> T callInWorker(Callable<T> callable) {
    // Runs the callable on a worker thread with the user class loader and returns its value.
    return WorkerThread.callWorkerThread(this.userClassLoader, callable);
  }

  private ApplicationContext loadSpringContext(Class controller) {
    // Runs on a worker thread, loading Spring first if needed before building a test context for
    // the given controller.
    return WorkerThread.callWorkerThread(
      this.userClassLoader,
        () -> {
          ensureSpringLoaded();

          return this.springProxy.createTestContext(controller);
        });
  }

  private MockitoProxy getSpringMockitoProxy() {
    // Yields null when no Mockito proxy is available under the user class loader.
    return IsolationProxyFactory.getInstance(userClassLoader).getMockitoProxy().orElse(null);
  }

  /**
   * Values are copied from the configuration once, in the constructor; isCoverAllEnums and
   * getScenarioOptions read the configuration each time instead.
   */
  @DoesNotCallUserCode
  public static final class RunnerSettings {
    private final Configuration configuration;
    private Timeouts perMethodTimeouts;
    private int fuzzingIterations;
    private boolean stopOnFirstSuccess;
    private List<String> mockPrefixes;
    private boolean mockingEnabled;
    private boolean springIntegrationTests;
    private boolean sandboxDisabled;
    private List<String> activeProfiles;
    /**
     * Public and mutable, unlike the other settings.
     */
    public List<String> springConfigurationClasses;
    private final Classpath classpath;

    @DoesNotCallUserCode
    public RunnerSettings(Configuration config) {
      this.configuration = config;
      this.classpath = config.getClasspath();
      this.mockingEnabled = config.isEnabled(Feature.MOCKING);
      this.stopOnFirstSuccess = config.isEnabled(Feature.STOP_ON_FIRST_SUCCESS);
      this.fuzzingIterations = config.getFuzzingIterations();
      this.mockPrefixes = config.getMockPrefixes();
      this.springIntegrationTests = config.isEnabled(Feature.SPRING_INTEGRATION_TESTS);
      this.activeProfiles = config.getActiveProfiles();
      this.springConfigurationClasses = config.getSpringConfigurationClasses();
      // Stored inverted: the sandbox counts as disabled when the SANDBOXING feature is not
      // enabled.
      this.sandboxDisabled = !config.isEnabled(Feature.SANDBOXING);
      this.perMethodTimeouts = config.getPerMethodTimeouts();
    }

    @DoesNotCallUserCode
    public final Configuration getConfiguration() { return this.configuration; }

    @DoesNotCallUserCode
    public final boolean isMockingEnabled() {
      return mockingEnabled;
    }

    @DoesNotCallUserCode
    public final boolean isStopOnFirstSuccess() {
      return stopOnFirstSuccess;
    }

    @DoesNotCallUserCode
    public final int getFuzzingIterations() {
      return fuzzingIterations;
    }

    @DoesNotCallUserCode
    public final List<String> getMockPrefixes() {
      return mockPrefixes;
    }

    @DoesNotCallUserCode
    public final Timeouts getPerMethodTimeouts() {
      return perMethodTimeouts;
    }

    @DoesNotCallUserCode
    public final boolean isCoverAllEnums() {
      return configuration.isEnabled(Feature.COVER_ALL_ENUMS);
    }

    @DoesNotCallUserCode
    public final boolean isSpringIntegrationTests() {
      return springIntegrationTests;
    }

    @DoesNotCallUserCode
    public final List<String> getActiveProfiles() {
      return this.activeProfiles;
    }

    @DoesNotCallUserCode
    public final Classpath getClasspath() { return this.classpath; }

    /**
     * Whether a plain scenario runs a second generator, without the invariance assertions, after
     * the first: a test asserting the object unchanged is the one that validation may drop.
     */
    @DoesNotCallUserCode
    public final boolean getScenarioOptions() {
      return configuration.isEnabled(Feature.VALIDATION);
    }

  }

}
