package com.zalviren.cover.analysis.dummy;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.AnalysisServiceConnectionMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.quality.SkeletonQuality;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** Mock engine to return any state of analysis engine based on the configured behavior. */
public class DummyAnalysisEngine implements AnalysisEngine {
  private static final Logger logger = LogSupport.getLogger(DummyAnalysisEngine.class);

  /**
   * CHECK_JVM_ARGS succeeds only if every one of these appears verbatim among the JVM input
   * arguments.
   */
  public static final ImmutableList<String> expectedJvmArgs =
      ImmutableList.of("-Xmx5432M", "-Xms123M", "-Xss567M", "-Dproperty=foobar");

  /**
   * CHECK_JVM_ARGS fails if any input argument equals one of these entries exactly; the code
   * compares whole strings, not prefixes.
   */
  public static final ImmutableList<String> filteredJvmArgs =
      ImmutableList.of(
          // JVM flags that start with these strings should be filtered away
          "abort",
          "vfprintf",
          "-javaagent:aJavaAgentArgToBeFiltered",
          "-agentlib:anAgentLibArgToBeFiltered",
          "exit",
          // The following properties should be filtered away
          "-Dcom.diffblue.aPathToBeFiltered=value",
          "-Dcover.jar.path=aJarPathToBeFiltered",
          "-Didea.anIdeaSpecificProperty=toBeFiltered");

  /** Enumeration DummyBehavior of the dummy analysis engine instances. */
  public enum DummyBehavior {
    /** For success just emit a single result and nothing else */
    SUCCESS_ONE_RESULT,

    /** To throw exception during engine construction. */
    ERROR_CONFIGURE,

    /** To throw exception during AnalysisEngine#analyze. */
    ERROR_NEW_ANALYSIS,

    /** To emit error during running ResultSpliterator#tryAdvance. */
    ERROR_NEXT_RESULT,

    /** To exhaust memory */
    ERROR_OUT_OF_MEMORY,

    /** To exhaust threads */
    ERROR_OUT_OF_THREADS,

    /** To trigger a deadlock */
    DEADLOCK,

    /** To fail during closing it from ResultSpliterator#close */
    ERROR_CLOSE_REQUEST,

    /** To fail during closing it from AnalysisEngine#close */
    ERROR_CLOSE,

    /** To succeed only if the expected JVM args are present and no filtered one is */
    CHECK_JVM_ARGS,

    /** Return ResultSpliterator with single result without delay */
    NEW_ANALYSIS_SHORT,

    /** Return ResultSpliterator with single result and 10s delay */
    NEW_ANALYSIS_LONG,

    /** Run a long Task during analysis */
    LONG_TASK_DURING_ANALYSIS,

    /**
     * The BASE_EXCEPTION behaviours throw BaseException with an UnexpectedMessage at the matching
     * stage, instead of a plain RuntimeException.
     */
    BASE_EXCEPTION_CONFIGURE,

    BASE_EXCEPTION_NEW_ANALYSIS,

    BASE_EXCEPTION_NEXT_RESULT,

    BASE_EXCEPTION_CLOSE
  }

  private final DummyBehavior behavior;
  final Configuration configuration;

  /**
   * Default constructor for pre-configured dummy analysis engine.
   *
   * @param behavior configured analysis engine
   */
  public DummyAnalysisEngine(DummyBehavior behavior, Configuration configuration) {
    this.behavior = behavior;
    this.configuration = configuration;

    // Both configure errors throw after the fields are set, so construction fails and no engine is
    // returned.
    if (behavior == DummyBehavior.ERROR_CONFIGURE) {
      throw new RuntimeException("Initialization failed");
    } else if (behavior == DummyBehavior.BASE_EXCEPTION_CONFIGURE) {
      throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
    } else {
      // fails on a null behavior
      behavior.name();
    }
  }

  @Override
  public final ResultSpliterator analyze(MethodsUnderTest methodsUnderTest) {
    // Every signature is converted before the behaviour is checked, so a failing toSignatureString
    // fails analyze for all behaviours.
    methodsUnderTest.methods.stream()
        .map(MethodSignature::toSignatureString)
        .collect(Collectors.toList());

    if (behavior == DummyBehavior.NEW_ANALYSIS_SHORT) {
      return new DummyResultSpliterator(methodsUnderTest);
    } else if (behavior == DummyBehavior.NEW_ANALYSIS_LONG) {
      try {
        // Blocks the calling thread for 10,000 ms before returning the spliterator.
        Thread.sleep(Duration.ofSeconds(10).toMillis());
      } catch (InterruptedException e) {
        throw new RuntimeException("Sleep during test failed");
      }
      return new DummyResultSpliterator(methodsUnderTest);
    } else if (behavior == DummyBehavior.ERROR_NEW_ANALYSIS) {
      throw new BaseException(
          new AnalysisServiceConnectionMessage(new RuntimeException("dummy")));
    } else if (behavior == DummyBehavior.BASE_EXCEPTION_NEW_ANALYSIS) {
      throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
    } else {
      // Every other behaviour, including those that fail later, gets a normal spliterator here.
      return new DummyResultSpliterator(methodsUnderTest);
    }
  }

  @Override
  public void close() {
    if (behavior == DummyBehavior.ERROR_CLOSE) {
      throw new RuntimeException("Some error during close");
    } else if (behavior == DummyBehavior.BASE_EXCEPTION_CLOSE) {
      throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  final class DummyResultSpliterator extends ResultSpliterator {
    private final MethodsUnderTest methodsUnderTest;
    private int advanceCount = 0;

    public DummyResultSpliterator(MethodsUnderTest methodsUnderTest) {
      this.methodsUnderTest = methodsUnderTest;
    }

    @Override
    public final boolean tryAdvance(Consumer<? super AnalysisResult> action) {
      // Counts every call, so SUCCESS_ONE_RESULT emits on the first call only and ends the stream
      // on all later ones.
      advanceCount++;

      switch (behavior) {
        case SUCCESS_ONE_RESULT:
          switch (advanceCount) {
            case 1:
              return emitSuccess(action);
            case 2:
              return false;
            default:
              return false;
          }

        // Like SUCCESS_ONE_RESULT, this emits a result on the first call only, and only while the
        // arguments match; every other call ends the stream.
        case CHECK_JVM_ARGS:
          List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
          if (advanceCount > 1
              || !(inputArguments.containsAll(expectedJvmArgs)
              && inputArguments.stream().noneMatch(filteredJvmArgs::contains))) {
            return false;
          }
          action.accept(createSuccessResult());
          return true;

        case ERROR_NEXT_RESULT:
          throw new RuntimeException("Some error on tryAdvance");

        case ERROR_OUT_OF_MEMORY:
          exhaustMemory();
          throw new RuntimeException("Test for " + behavior + " failed to fail the service");

        case ERROR_OUT_OF_THREADS:
          exhaustThreads();
          throw new RuntimeException("Test for " + behavior + " failed to fail the service");

        case DEADLOCK:
          ReentrantLock lock = new ReentrantLock();
          lock.lock(); // held by the current thread
          // attempt to acquire the lock in another thread, which will deadlock
          Thread thread = new Thread(lock::lock);
          thread.start();
          // The current thread holds the lock and then joins a thread waiting for it, so neither
          // finishes. The throw below is reached only if join is interrupted.
          try {
            thread.join();
          } catch (InterruptedException ignored) {
          }
          throw new RuntimeException("Test for " + behavior + " failed to fail the service");
        case LONG_TASK_DURING_ANALYSIS:
          // The 10 s sleep runs under runWithTimeout with the Spring startup timeout as its limit,
          // not a per-method timeout.
          return WatchdogTimer.runWithTimeout(
              configuration.getPerMethodTimeouts().getSpringStartupTimeout(),
              () -> {
                try {
                  Thread.sleep(Duration.ofSeconds(10).toMillis());
                } catch (InterruptedException e) {
                  throw new RuntimeException("Sleep during tryAdvance failed");
                }
                return emitSuccess(action);
              });

        case BASE_EXCEPTION_NEXT_RESULT:
          throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));

        // Remaining behaviours, such as NEW_ANALYSIS_SHORT, end the stream at once without any
        // result.
        default:
          return false;
      }
    }

    @Override
    public final void close() {
      // Only this spliterator's close fails here. ERROR_CLOSE fails in the engine's close instead.
      if (DummyAnalysisEngine.this.behavior == DummyBehavior.ERROR_CLOSE_REQUEST) {
        throw new RuntimeException("Close request failed");
      }
    }

    private boolean emitSuccess(Consumer<? super AnalysisResult> action) {
      action.accept(createSuccessResult());
      return true;
    }

    @SuppressWarnings("NullAway")
    private AnalysisResult createSuccessResult() {
      final ExecutionSummary statistics = new ExecutionSummary();
      // Build a TIR invoking toLowerCase on a string literal
      final ClassLoaderProvider classLoaderProvider =
          new ClassLoaderProvider(DummyAnalysisEngine.class.getClassLoader());
      final TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
      ImmediateExpression lhsValue = builder.immediate("Hello World!");
      final ActStep act =
          builder.invokeInstance(
              TypeTerms.stringType, "toLowerCase", "()Ljava/lang/String;", lhsValue);
      LifecycleHarness.applyTestBase(
          builder, act.getInvocation());
      final Tir tir = builder.act(act);
      return new AnalysisResult.SuccessResult(
          new MethodGroup(methodsUnderTest.methods),
          statistics,
          Collections.singletonList(new TestCase(tir, new SkeletonQuality())),
          Collections.emptyList());
    }

    private static void exhaustMemory() {
      final List<int[]> allocations = new ArrayList<>();
      while (true) {
        // Keeps every 1000-int array (about 4,000 bytes of data each) reachable, so the loop ends
        // only with OutOfMemoryError.
        allocations.add(new int[1000]);
      }
    }

    private static void exhaustThreads() {
      //noinspection InfiniteLoopStatement
      while (true) {
        // create a thread that hibernates
        final Runnable runnable =
            () -> {
              try {
                // Each thread sleeps for an hour, so threads pile up until thread creation fails,
                // usually with OutOfMemoryError.
                Thread.sleep(Duration.ofHours(1).toMillis());
              } catch (final InterruptedException ignored) {
              }
            };
        new Thread(runnable).start();
      }
    }
  }
}
