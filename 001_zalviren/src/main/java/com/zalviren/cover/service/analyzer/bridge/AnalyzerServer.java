package com.zalviren.cover.service.analyzer.bridge;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.function.ResultConsumer;
import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.verify.SandboxVerifier;
import com.zalviren.cover.service.analyzer.AnalyzerServiceException;
import com.zalviren.cover.service.analyzer.AnalyzerServiceFactory;
import com.zalviren.cover.service.analyzer.errors.AnalysisResponse;
import com.zalviren.cover.service.analyzer.errors.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.bridge.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.errors.AnalyzerState;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.zalviren.cover.service.analyzer.errors.ErrorResponse;
import com.zalviren.cover.service.analyzer.errors.MethodIdentifiers;
import com.zalviren.cover.service.client.AnalyzerClient;
import com.zalviren.cover.service.server.GrpcServerHost;
import com.zalviren.cover.service.server.ServiceArguments;
import com.zalviren.engine.Indexer;

import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class AnalyzerServer extends GrpcServerHost<AnalyzerServer.AnalysisHandler> {
    private static final Logger logger = LogSupport.getLogger(AnalyzerServer.class);

    public AnalyzerServer(ServiceArguments args, AnalyzerClient client) {
        // The interceptor puts the stack trace into the description of otherwise bare UNKNOWN
        // failures.
        super(new AnalysisHandler(args, client), new StackTraceInterceptor());
    }

    @Override
    public final boolean isMonitorAlive() {
        // Returns true once the service has been idle past its lifespan with no request in
        // progress.
        return service.timeout.isTimedOut();
    }

    /**
     * An Analysis timeout for checking timeout conditions concurrently.
     *
     * <p>The service times out if there is no active analysis request AND the elapsed time since
     * the last call to the analyzer service is greater than the given lifespan. An active analysis
     * expires once the elapsed time since the last call is greater than the most recently pushed
     * timeout, or the current timeout if none is pushed.
     */
    public static final class AnalysisTimeout implements WatchdogTimer.Watchdog {
        /** The number of active analyses. */
        private final AtomicInteger activeRequests = new AtomicInteger(0);

        /** The last time this analysis timeout was used. */
        private LocalDateTime lastUsed;

        /** The given maximum lifespan of this analysis. */
        private final Duration lifespan;

        /** The timeout used while a request is active and the stack of timeouts is empty. */
        private Duration currentTimeout;

        /**
         * The stack of timeouts. The current active timeout is at the top of stack.
         */
        private final Deque<Duration> timeouts = new ConcurrentLinkedDeque<>();

        /** The timeout used while debug support is enabled. */
        private static Duration defaultTimeout = Duration.ofMinutes(30);

        /** True if debug support is enabled, in which case the default timeout is used. */
        private static boolean useDefaultTimeout = AnalyzerServiceFactory.isDebugEnabled();

        /**
         * Constructs a timeout with the given lifespan.
         *
         * @param lifespan the maximum lifespan before timeout.
         */
        public AnalysisTimeout(Duration lifespan) {
            this.lifespan = lifespan;
            // Until reset is called, the per-request expiry equals the idle lifespan.
            this.currentTimeout = lifespan;
            this.lastUsed = now();
        }

        /**
         * Creates a new local date time and returns it.
         *
         * @return the now local date time for current use.
         */
        private static LocalDateTime now() {
            // LocalDateTime carries no zone. Fixing it to UTC keeps the comparisons free of
            // daylight-saving jumps.
            return LocalDateTime.now(ZoneId.of("UTC"));
        }

        /** Called at the start of an analysis request. */
        public final void enter() {
            this.lastUsed = now();
            // Each enter must be matched by exactly one exit. While the count is not zero,
            // isTimedOut stays false.
            activeRequests.incrementAndGet();
        }

        /** Called at the end of an analysis request. */
        public final void exit() {
            this.lastUsed = now();
            activeRequests.decrementAndGet();
        }

        /**
         * Determines whether the service has been idle for longer than its lifespan.
         *
         * @return true iff there is no active request and the lifespan has elapsed since the last use.
         */
        public final boolean isTimedOut() {
            if (activeRequests.get() == 0) {
                // For example, with a lifespan of 600 s and a last use at 10:00:00, this becomes
                // true after 10:10:00.
                return lastUsed.plus(lifespan).isBefore(now());
            }
            return false;
        }

        /**
         * Checks if the current analysis has timed out.
         *
         * @return true iff the analysis has exceeded the active timeout.
         */
        @Override
        public final boolean isExpired() {
            if (activeRequests.get() > 0) {
                // Precedence: the 30-minute debug timeout first, then the innermost timeout pushed
                // by runWithTimeout, then currentTimeout.
                Duration effectiveTimeout = useDefaultTimeout
                        ? defaultTimeout
                        : Objects.requireNonNullElse(timeouts.peekFirst(), currentTimeout);
                // Measured from lastUsed, which every enter, exit, stop, reset and runWithTimeout
                // refreshes. Any activity therefore pushes expiry back.
                return lastUsed.plus(effectiveTimeout).isBefore(now());
            }
            return false;
        }

        /** Marks this timeout as just used. */
        @Override
        public final void stop() {
            this.lastUsed = now();
        }

        /**
         * Marks this timeout as just used and replaces the timeout used when no other timeout is
         * pushed.
         *
         * @param newTimeout the new timeout value.
         */
        @Override
        public final void reset(Duration newTimeout) {
            this.lastUsed = now();
            this.currentTimeout = newTimeout;
        }

        /**
         * Runs the callable with this timeout protection.
         *
         * @param duration the duration of timeout for this execution.
         * @param runnable the work to do.
         * @return the result of the callable.
         */
        @Override
        public final <R> R runWithTimeout(Duration duration, Callable<R> runnable) {
            this.lastUsed = now();
            // Pushing to the front makes this duration the one isExpired sees. Nested calls stack,
            // and the innermost one wins.
            timeouts.addFirst(duration);
            try {
                return runnable.call();
            } catch (Error | RuntimeException t) {
                throw t;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            } finally {
                this.lastUsed = now();
                // Pops the top entry even when the callable throws, so nested pushes and pops stay
                // balanced.
                timeouts.pollFirst();
            }
        }
    }

    public static final class AnalysisHandler extends AnalyzerServiceGrpc.AnalyzerServiceImplBase
            implements AutoCloseable {
        private final AnalysisTimeout timeout;

        /** The stub to access the proxy for CallbackService. */
        private final AnalyzerClient remote;

        /** The analysis engines, one per classpath. */
        private final Map<Classpath, AnalysisEngine> classpathAnalyses = new LinkedHashMap<>();

        /** The analysis engine for the current classpath */
        private AnalysisEngine currentAnalysis = null;

        /** The analysis result provider for the current method under test. */
        private ResultSpliterator analysisDriver;

        /** The request id for starting a new analysis request. */
        private final AtomicInteger requestIds = new AtomicInteger(-1);

        /** The id of the current request in analysis, or -1 if no request is active */
        private final AtomicInteger activeRequestId = new AtomicInteger(-1);

        private final boolean indexEnabled;

        AnalysisHandler(ServiceArguments args, AnalyzerClient remote) {
            this.timeout =
                    new AnalysisTimeout(Duration.ofSeconds(args.getServiceLifespan()));
            // Installed in the constructor, so the watchdog watches this timeout before any RPC
            // arrives.
            WatchdogTimer.install(timeout);
            this.remote = remote;
            // Indexing is enabled only for a positive port; zero or a negative value disables it.
            indexEnabled = args.getIndexPort() > 0;
        }

        @Override
        public final void ping(StreamObserver<EmptyMessage> responseObserver) {
            timeout.enter();
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
            timeout.exit();
        }

        @Override
        public final void getClasspathInfo(StreamObserver<AnalyzerState> responseObserver) {
            timeout.enter();
            responseObserver.onNext(ProtoMapper.toFlagMessage(SandboxVerifier.getInstance().isSigned()));
            responseObserver.onCompleted();
            timeout.exit();
        }

        @Override
        public final void configureAnalysisDriver(
                AnalyzerConfig request, StreamObserver<ErrorReport> responseObserver) {
            timeout.enter();
            try {
                AnnotationFinder annotationFinder = ProtoMapper.toAnnotationFinder(request);
                // The hard per-method timeout replaces currentTimeout for all later requests.
                WatchdogTimer.reset(annotationFinder.configuration.getPerMethodTimeouts().getHardTimeout());
                // The indexer factory is replaced on every configure call.
                Indexer.IndexerFactory.setFactory(() -> new CachingAnalysisFactory(remote, true, indexEnabled));
                // There is one engine per classpath. If the classpath was seen before, the
                // existing engine is reused and the new finder's other settings are not applied to
                // it.
                currentAnalysis =
                        classpathAnalyses.computeIfAbsent(
                                annotationFinder.configuration.getClasspath(),
                                classpath -> AnalysisEngine.create(annotationFinder).build());
                responseObserver.onNext(ErrorReport.getDefaultInstance());
                responseObserver.onCompleted();
            } catch (ThreadDeath | VirtualMachineError e) {
                throw e;
            } catch (BaseException e) {
                responseObserver.onNext(ProtoMapper.toErrorMessage(e));
                responseObserver.onCompleted();
            } catch (Throwable throwable) {
                responseObserver.onError(throwable);
            } finally {
                timeout.exit();
            }
        }

        @Override
        public final void startAnalysis(
                MethodIdentifiers request, StreamObserver<ErrorResponse> responseObserver) {
            timeout.enter();
            int id = -1;
            try {
                // Ids start at 0 and are never -1, which marks "no request". On overflow,
                // Integer.MAX_VALUE + 1 becomes MIN_VALUE, and max(MIN_VALUE, 0) brings it back to
                // 0. An id is used up even if the request is rejected.
                id = requestIds.updateAndGet(current -> Math.max(current + 1, 0));
                // Only one analysis may be active at a time. The swap succeeds only from -1.
                if (!activeRequestId.compareAndSet(-1, id)) {
                    throw new AnalyzerServiceException(
                            "Analysis request already in progress. Close the previous request first.");
                }
                MethodsUnderTest methods = ProtoMapper.toMethodsToAnalyze(request);
                // Without an earlier configure, currentAnalysis is null. The resulting exception
                // reaches the Throwable branch, which clears the active id.
                analysisDriver = currentAnalysis.analyze(methods);
                if (analysisDriver == null) {
                    throw new AnalyzerServiceException("Failed to create analysis request.");
                } else {
                    responseObserver.onNext(ProtoMapper.toResponseForRequest(id));
                    responseObserver.onCompleted();
                }
            } catch (BaseException e) {
                // Releases the slot only if this request claimed it.
                activeRequestId.compareAndSet(id, -1);
                responseObserver.onNext(ProtoMapper.toErrorResponse(e));
                responseObserver.onCompleted();
            } catch (ThreadDeath | VirtualMachineError e) {
                throw e;
            } catch (Throwable throwable) {
                // Releases the slot so a later startAnalysis can succeed.
                activeRequestId.set(-1);
                responseObserver.onError(throwable);
            } finally {
                timeout.exit();
            }
        }

        @Override
        public final void nextAnalysisResult(
                ErrorResponse request, StreamObserver<AnalysisResponse> responseObserver) {
            timeout.enter();
            try {
                int id = ProtoMapper.extractRequestIdentifier(request);

                // compareAndSet(id, id) is an atomic equality check against the active id; the
                // value itself is left unchanged.
                if (!activeRequestId.compareAndSet(id, id)) {
                    throw new AnalyzerServiceException("Invalid analysis request identifier: " + id);
                }

                var analysis = new ResultConsumer<AnalysisResult>();
                Optional<AnalysisResult> result =
                        !analysisDriver.tryAdvance(analysis) ? Optional.empty() : Optional.of(analysis.get());
                responseObserver.onNext(ProtoMapper.toAnalyzeResponse(AnalysisResult.toReport(result)));
                responseObserver.onCompleted();
            } catch (ThreadDeath | VirtualMachineError e) {
                throw e;
            } catch (Throwable throwable) {
                responseObserver.onError(throwable);
            } finally {
                timeout.exit();
            }
        }

        @Override
        public final void closeAnalysis(
                ErrorResponse request, StreamObserver<ErrorReport> responseObserver) {
            timeout.enter();
            try {
                int id = ProtoMapper.extractRequestIdentifier(request);

                if (!activeRequestId.compareAndSet(id, id)) {
                    throw new AnalyzerServiceException("Invalid analysis request identifier: " + id);
                }

                // The driver is closed and cleared before the id is released, so a new request
                // never finds the old driver.
                if (analysisDriver != null) {
                    analysisDriver.close();
                    analysisDriver = null;
                }
                // From here on, startAnalysis can claim the slot again.
                activeRequestId.set(-1);
                responseObserver.onNext(ErrorReport.getDefaultInstance());
                responseObserver.onCompleted();
            } catch (ThreadDeath | VirtualMachineError e) {
                throw e;
            } catch (BaseException e) {
                responseObserver.onNext(ProtoMapper.toErrorMessage(e));
                responseObserver.onCompleted();
            } catch (Throwable throwable) {
                responseObserver.onError(throwable);
            } finally {
                timeout.exit();
            }
        }

        @Override
        public final void closeAll(StreamObserver<ErrorReport> responseObserver) {
            timeout.enter();
            try {
                // Closes the engines in the order their classpaths were first configured.
                classpathAnalyses.values().stream().forEach(AnalysisEngine::close);
                responseObserver.onNext(ErrorReport.getDefaultInstance());
                responseObserver.onCompleted();
            } catch (ThreadDeath | VirtualMachineError e) {
                throw e;
            } catch (BaseException e) {
                responseObserver.onNext(ProtoMapper.toErrorMessage(e));
                responseObserver.onCompleted();
            } catch (Throwable throwable) {
                responseObserver.onError(throwable);
            } finally {
                timeout.exit();
            }
        }

        @Override
        public final void close() {
            // Same shutdown as closeAll, but with no response to send.
            classpathAnalyses.values().stream().forEach(AnalysisEngine::close);
        }
    }
}
