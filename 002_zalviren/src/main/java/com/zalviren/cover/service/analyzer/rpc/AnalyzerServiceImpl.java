package com.zalviren.cover.service.analyzer.rpc;

import com.zalviren.common.registry.Registry;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisRequest;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.holder.ValueHolder;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.ris.trace.print.ReportSettings;
import com.zalviren.cover.sandbox.settings.SandboxSettings;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.AnalyzerServiceException;
import com.zalviren.cover.service.analyzer.rpc.proto.AnalysisResultMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.rpc.proto.ConfigureRequest;
import com.zalviren.cover.service.analyzer.rpc.proto.EmptyMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.MethodsRequest;
import com.zalviren.cover.service.analyzer.rpc.proto.RequestIdMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.SandboxInfoMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.StatusMessage;
import com.zalviren.cover.service.client.MonitoringClient;
import com.zalviren.cover.service.server.ServerOptions;
import com.zalviren.cover.service.server.ServiceServer;

import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * gRPC server for the analysis service. Its single handler allows at most one open analysis
 * request at a time.
 */
public class AnalyzerServiceImpl extends ServiceServer<AnalyzerServiceImpl.RequestHandler> {

  private static final Logger logger = LogConfig.getLoggerFor(AnalyzerServiceImpl.class);

  /**
   * Create an instance of this class.
   *
   * @param options Service options.
   * @param monitoringClient Client the request handler delegates to.
   */
  public AnalyzerServiceImpl(ServerOptions options, MonitoringClient monitoringClient) {
    super(new RequestHandler(options, monitoringClient), new StackTraceInterceptor());
  }

  @Override
  public final boolean isIdle() {
    // Idle means nothing is in flight and the lifespan has passed since the last activity.
    return service.idleTracker.isTimedOut();
  }

  /**
   * Tracks the activity of the service; implements {@link Watchdog.WatchdogTimer} so it can be
   * installed into the {@link Watchdog}.
   */
  static final class IdleTracker implements Watchdog.WatchdogTimer {

    /** Number of currently running requests (counting concurrency). */
    private final AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * The last time a request was started or finished (or initial construction time).
     *
     * <p>This start time is used as a reference to develop a timeout when idle.
     */
    private LocalDateTime lastActivity;

    /** How long inactivity is allowed before the service is deemed idle. */
    private final Duration idleTimeout;

    /** Timeout of the timer. */
    private Duration currentTimeout;

    /** Timeout used instead of the client-provided ones when {@link #useDefaultTimeout} is set. */
    private static Duration defaultTimeout = Duration.ofMinutes(30);
    /**
     * Read once at class load. When set, isExpired always uses 30 minutes and ignores extend and
     * runWithin durations.
     */
    private static boolean useDefaultTimeout = AnalyzerService.useFixedTimeouts();

    /**
     * Keeps the stack of timeouts in scope for nested client requests.
     *
     * <p>Only the inner most timeout is used.
     */
    private final Deque<Duration> timeoutStack = new ConcurrentLinkedDeque<>();

    /**
     * Create an instance of {@link IdleTracker}.
     *
     * @param idleTimeout Allowed inactivity of the service before it is deemed idle.
     */
    public IdleTracker(Duration idleTimeout) {
      this.idleTimeout = idleTimeout;
      // Until extend is called, the watchdog timeout equals the idle timeout.
      this.currentTimeout = idleTimeout;
      this.lastActivity = now();
    }

    /**
     * Determine the current timestamp in a uniform way across the service.
     *
     * @return Current timestamp.
     */
    private static LocalDateTime now() {
      // A fixed UTC zone keeps timestamp comparisons free of local clock shifts.
      return LocalDateTime.now(ZoneId.of("UTC"));
    }

    /** Upon *each* request entry to track its duration. */
    public final void enter() {
      // Entry and exit both refresh the timestamp. Timeouts therefore count from the last
      // activity, not from a request's start.
      lastActivity = now();
      activeCount.incrementAndGet();
    }

    /** Upon *each* request exit to track its duration. */
    public final void exit() {
      lastActivity = now();
      activeCount.decrementAndGet();
    }

    /**
     * Determine whether the service idle timeout has expired.
     *
     * @return {@code true} if the service has done nothing longer than {@link #idleTimeout}.
     */
    public final boolean isTimedOut() {
      // Only checked when no request is active, the opposite of isExpired. With a 600 s idle
      // timeout and last activity at 10:00:00, it is idle after 10:10:00.
      if (activeCount.get() == 0) {
        return lastActivity.plus(idleTimeout).isBefore(now());
      }
      return false;
    }

    @Override
    public final boolean isExpired() {
      if (activeCount.get() > 0) {
        // Precedence is the fixed default if enabled, then the innermost runWithin duration, then
        // currentTimeout.
        Duration timeout = useDefaultTimeout
            ? defaultTimeout
            : Optional.ofNullable(timeoutStack.peekFirst()).orElse(currentTimeout);

        // With a 5 minute timeout and last activity at 12:00, it expires after 12:05.
        return lastActivity.plus(timeout).isBefore(now());
      }
      return false;
    }

    @Override
    public final void stop() {
      // Only refreshes the timestamp. The active count and the timeout stack are unchanged.
      lastActivity = now();
    }

    @Override
    public final void extend(Duration maxDuration) {
      lastActivity = now();
      // The new timeout persists for later requests. Any runWithin duration on the stack still
      // wins.
      this.currentTimeout = maxDuration;
    }

    @Override
    public final <R> R runWithin(Duration duration, Callable<R> runnable) {
      lastActivity = now();
      // Pushed to the front so peekFirst in isExpired sees the innermost scope. The concurrent
      // deque lets isExpired read while requests push and pop.
      timeoutStack.addFirst(duration);
      try {
        return runnable.call();
      } catch (Error | RuntimeException e) {
        throw e;
      } catch (Throwable e) {
        throw new RuntimeException(e);
      } finally {
        // Runs on failure too, keeping the stack balanced with the push above.
        lastActivity = now();
        timeoutStack.pollFirst();
      }
    }
  }

  /** Handles the requests of the analysis service. */
  public static final class RequestHandler extends AnalyzerServiceGrpc.AnalyzerServiceImplBase
      implements AutoCloseable {

    /** Idle tracker for this service. */
    private final IdleTracker idleTracker;

    /** Target client that the service delegates to retrieve the required information. */
    private final MonitoringClient delegate;

    /** Analysis driver engines bound to this service, indexed by their respective classpaths. */
    private final Map<Classpath, AnalysisEngine> analysesByClasspath = new LinkedHashMap<>();

    /** Current analysis engine to process classes and methods for this service. */
    private AnalysisEngine currentAnalysis = null;

    /** Result iterator of the active analysis request. */
    private AnalysisResultSpliterator resultIterator;

    /** Id handed out to the most recent analysis request. */
    private final AtomicInteger nextRequestId = new AtomicInteger(-1);

    /** Id of a currently active driving request. */
    private final AtomicInteger activeRequestId = new AtomicInteger(-1);

    /** Flag passed to the {@link IndexLookup} registered on configuration. */
    private final boolean multiThreaded;

    /**
     * Create an instance of this class.
     *
     * @param options Service options that were passed down in the command line.
     * @param delegate Delegate service to callback to for additional data.
     */
    RequestHandler(ServerOptions options, MonitoringClient delegate) {
      // The lifespan option is taken as seconds.
      idleTracker = new IdleTracker(Duration.ofSeconds(options.getServiceLifespan()));
      // Installed once per handler so the watchdog checks this tracker.
      Watchdog.install(idleTracker);
      this.delegate = delegate;
      // Multi-threaded index lookup is used only when an index service port above zero is
      // configured.
      this.multiThreaded = options.getIndexServicePort() > 0;
    }

    @Override
    public final void getVersion(StreamObserver<EmptyMessage> responseObserver) {
      // Used as the readiness ping. There is no try/finally, so an exception here would skip
      // exit().
      idleTracker.enter();
      responseObserver.onNext(EmptyMessage.getDefaultInstance());
      responseObserver.onCompleted();
      idleTracker.exit();
    }

    @Override
    public final void getSandboxInfo(StreamObserver<SandboxInfoMessage> responseObserver) {
      idleTracker.enter();
      responseObserver.onNext(MessageConverter.toSandboxInfoMessage(
          SandboxSettings.getInstance().getInfo()));
      responseObserver.onCompleted();
      idleTracker.exit();
    }

    @Override
    public final void configureAnalysisDriver(
        ConfigureRequest request, StreamObserver<StatusMessage> responseObserver) {
      idleTracker.enter();
      try {
        final ReportSettings options = MessageConverter.fromConfigureRequest(request);
        // The hard per-method timeout is applied before the engine is built, so building falls
        // under it too.
        Watchdog.extendTimeout(options.configuration.getPerMethodTimeouts().getHardTimeout());

        // A new IndexLookup is registered on every configure call.
        Registry.register(() -> new IndexLookup(delegate, true, multiThreaded));
        // Engines are reused per classpath. A later configure with the same classpath keeps the
        // first engine, and the new options are not applied.
        this.currentAnalysis = analysesByClasspath.computeIfAbsent(
            options.configuration.getClasspath(), cp -> AnalysisEngine.create(options).build());
        responseObserver.onNext(StatusMessage.success());
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      } catch (BaseException be) {
        responseObserver.onNext(MessageConverter.toErrorStatus(be));
        responseObserver.onCompleted();
      } catch (Throwable t) {
        // Other failures become gRPC errors. StackTraceInterceptor adds their stack trace.
        responseObserver.onError(t);
      } finally {
        idleTracker.exit();
      }
    }

    /**
     * Open up a new request for this service.
     *
     * @param request The methods to analyze.
     * @param responseObserver The request handler to pass the results to.
     */
    @Override
    public final void newAnalysisRequest(
        MethodsRequest request,
        StreamObserver<RequestIdMessage> responseObserver) {
      idleTracker.enter();
      int requestId = -1;
      try {
        // Ids start at 0 from the initial -1. On overflow, MAX_VALUE + 1 wraps negative and
        // Math.max maps it back to 0. The id is consumed even if the request is rejected below.
        requestId = nextRequestId.updateAndGet(x -> Math.max(x + 1, 0));
        // -1 marks "no open request". Only one request may be open at a time.
        if (!activeRequestId.compareAndSet(-1, requestId)) {
          throw new AnalyzerServiceException(
              "Analysis request already in progress. Close the previous request first.");
        }
        final AnalysisRequest requested = MessageConverter.fromMethodsRequest(request);
        // If configureAnalysisDriver never ran, currentAnalysis is null. The resulting exception
        // takes the Throwable branch, which frees the slot.
        resultIterator = currentAnalysis.analyze(requested);
        if (resultIterator == null) {
          throw new AnalyzerServiceException("Failed to create analysis request.");
        }
        responseObserver.onNext(MessageConverter.toRequestId(requestId));
        responseObserver.onCompleted();
      } catch (BaseException be) {
        // Frees the slot only if this request had claimed it.
        activeRequestId.compareAndSet(requestId, -1);
        responseObserver.onNext(MessageConverter.toFailedRequestId(be));
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      } catch (Throwable t) {
        // Other failures free the slot so a new request can be opened.
        activeRequestId.set(-1);
        responseObserver.onError(t);
      } finally {
        idleTracker.exit();
      }
    }

    @Override
    public final void nextAnalysisResult(
        RequestIdMessage request,
        StreamObserver<AnalysisResultMessage> responseObserver) {

      idleTracker.enter();
      try {
        int requestId = MessageConverter.fromRequestId(request);
        // Comparing and setting the same value only checks the id against the active one. Stale
        // ids are rejected.
        if (!activeRequestId.compareAndSet(requestId, requestId)) {
          throw new AnalyzerServiceException("Invalid analysis request identifier: " + requestId);
        }
        final AnalysisResultSpliterator results = resultIterator;
        final ValueHolder<AnalysisResult> result = new ValueHolder<>();
        // An exhausted iterator is answered with a report built from an empty Optional, not with
        // an error.
        if (!results.tryAdvance(result)) {
          responseObserver.onNext(MessageConverter.toResultMessage(AnalysisResult.toReport(Optional.empty())));
        } else {
          responseObserver.onNext(MessageConverter.toResultMessage(AnalysisResult.toReport(Optional.of(result.getValue()))));
        }
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      } catch (Throwable t) {
        responseObserver.onError(t);
      } finally {
        idleTracker.exit();
      }
    }

    @Override
    public final void closeAnalysisRequest(RequestIdMessage request,
        StreamObserver<StatusMessage> responseObserver) {
      idleTracker.enter();
      try {
        int requestId = MessageConverter.fromRequestId(request);
        if (!activeRequestId.compareAndSet(requestId, requestId)) {
          throw new AnalyzerServiceException("Invalid analysis request identifier: " + requestId);
        }
        // The null check lets close run even when no iterator was created.
        if (resultIterator != null) {
          resultIterator.close();
          resultIterator = null;
        }
        // Frees the slot for the next newAnalysisRequest.
        activeRequestId.set(-1);
        responseObserver.onNext(StatusMessage.success());
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      } catch (BaseException be) {
        responseObserver.onNext(MessageConverter.toErrorStatus(be));
        responseObserver.onCompleted();
      } catch (Throwable t) {
        responseObserver.onError(t);
      } finally {
        idleTracker.exit();
      }
    }


    @Override
    public final void closeService(StreamObserver<StatusMessage> responseObserver) {
      idleTracker.enter();
      try {
        // Engines are closed but stay in the map, and currentAnalysis still refers to one of them.
        analysesByClasspath.values().stream().forEach(AnalysisEngine::close);
        responseObserver.onNext(StatusMessage.success());
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      } catch (BaseException be) {
        responseObserver.onNext(MessageConverter.toErrorStatus(be));
        responseObserver.onCompleted();
      } catch (Throwable t) {
        responseObserver.onError(t);
      } finally {
        idleTracker.exit();
      }
    }

    @Override
    public final void close() {
      // Same shutdown as closeService, without a response.
      analysesByClasspath.values().stream().forEach(AnalysisEngine::close);
    }
  }
}
