/*
 * Runs one round of test generation on the given executor while the calling thread waits. The
 * constructor resolves three helper jar paths under the session's temporary directory. invoke then
 * picks a class processor, obtains a member matcher and runs the processor with those jars in an
 * asynchronous task, joining that task before the matcher's index is closed. cancel and the
 * running processor share the volatile cancelled flag, which is handed over as isCancelled. invoke
 * adds BaseException to an interface method that declares none, so BaseException must be
 * unchecked.
 */
package com.zalviren.cover.invoke;

import com.zalviren.index.IndexLoader;
import com.zalviren.index.ReportingMemberMatcher;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.combination.CombinationCallback;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.cancel.Cancellable2;
import com.zalviren.cover.commons.util.NoOpListener.ScopedSupplier;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.driver.service.AnalyzerServicePool;
import com.zalviren.cover.driver.service.ClassProcessor;
import com.zalviren.cover.driver.service.PerNClassesServiceDriver;
import com.zalviren.cover.driver.service.SingleServiceDriver;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.cover.utils.JarLocator;
import com.zalviren.matching.MemberMatcher;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Runs test generation for a combination on a background executor.
 */
public class InvokeDriver implements Cancellable2, ResultHandler2 {
  private Logger logger = LogConfig.getLoggerFor(InvokeDriver.class);
  private final ExecutorService executor;
  private Future<Path> pendingCall = null;
  private final Path isolationLayerJar;
  private final Path assertionSuggestionJar;
  private final Path agentJar;
  private final AnalysisSession config;
  private final GenerationContext context;
  private final CompositeListener reporter;
  private final List<Member> observers;
  private final FileBackups backups;
  private final LogAppenders log;
  /**
   * cancel writes this flag and the processor reads it on the executor thread through isCancelled;
   * volatile makes the write visible there without locking.
   */
  private volatile boolean cancelled;

  public InvokeDriver(ExecutorService executor,
                      AnalysisSession config,
                      GenerationContext context,
                      CompositeListener reporter,
                      List<Member> observers,
                      FileBackups backups,
                      LogAppenders log) {
    this.config = config;
    this.executor = executor;
    this.context = context;
    this.reporter = reporter;
    this.observers = observers;
    this.backups = backups;
    this.log = log;

    Path tmpDir = config.getTempDirectory();
    // Nothing is caught here, so a failure to resolve the isolation layer jar aborts construction,
    // unlike the two jars below, which fall back to null.
    isolationLayerJar = Paths.get(JarLocator.resolveJarUri(Configuration2.springIsolationJar, tmpDir));

    Path assertionSuggestion = null;
    try {
      // If this jar cannot be resolved, assertionSuggestionJar stays null and is passed on as null.
      assertionSuggestion = Paths.get(JarLocator.resolveJarUri(Configuration2.assertionSuggestionJar, tmpDir));
    } catch (IllegalArgumentException e) {
      if (config == null) {
        throw e;
      }
    }
    assertionSuggestionJar = assertionSuggestion;

    Path agent = null;
    try {
      agent = Paths.get(JarLocator.resolveJarUri(Configuration2.agentJar, tmpDir));
    } catch (IllegalArgumentException e) {
      if (config == null) {
        throw e;
      }
    }
    agentJar = agent;
  }

  @Override
  public void cancel() {
    if (pendingCall != null) {
      pendingCall.cancel(true);
    }
    reporter.onRunFinished();
    cancelled = true;
  }

  @Cancellable
  @Override
  public final void invoke(CombinationCallback combiner) throws BaseException {
    StopWatch stopWatch = StopWatch.createStarted();

    ClassProcessor processor;
    // The per-N-classes driver is used only when the analyzer service is enabled and the system
    // property com.zalviren.cover.single_service is unset; giving that property any value forces
    // the single-service driver.
    if (config.isAnalyzerServiceEnabled() && System.getProperty("com.zalviren.cover.single_service") == null) {
      processor = new PerNClassesServiceDriver();
    } else {
      processor = new SingleServiceDriver();
    }

    Map parentContext = MDC.getCopyOfContextMap();
    // try-with-resources closes the index only after join below returns or throws, so the matcher
    // stays usable for the whole asynchronous run.
    try (ScopedSupplier<MemberMatcher> index = openIndex()) {
      CompletableFuture<Void> analysis = CompletableFuture.runAsync(() -> {
        // carry the caller's logging context over to the worker thread
        if (parentContext != null) {
          MDC.setContextMap(parentContext);
        }
        MemberMatcher matcher = index.get();
        processor.process(config, matcher, backups, observers, reporter, combiner, this::isCancelled, log,
            new AnalyzerServicePool(context.getJavaExecutable(), assertionSuggestionJar, isolationLayerJar, agentJar, config));
        // The report is forwarded only for a ReportingMemberMatcher and only when process returns
        // normally; an exception from process skips it.
        if (matcher instanceof ReportingMemberMatcher) {
          reporter.report(((ReportingMemberMatcher) matcher).getReport());
        }
      }, executor);

      try {
        analysis.join();
      } catch (CompletionException exception) {
        Throwable cause;
        // Unwraps the cause, falling back to the CompletionException itself when it has none. A
        // BaseException from the task is rethrown unchanged, while an IllegalStateException thrown
        // by process becomes a BaseException carrying Test generation failed.
        if ((cause = exception.getCause() == null ? exception : exception.getCause()) instanceof BaseException) {
          throw (BaseException) cause;
        } else {
          throw new BaseException(new UnexpectedMessage("Test generation failed", cause));
        }
      }
    }
  }

  private boolean isCancelled() {
    return cancelled;
  }

  /**
   * Pairs the matcher with a close action: for a configured matcher that action does nothing,
   * otherwise it closes the IndexLoader that built the matcher.
   */
  private ScopedSupplier<MemberMatcher> openIndex() {
    // A member matcher, if supplied, stands in for the index and needs nothing closed.
    if (config.getMemberMatcher() != null) {
      return new ScopedSupplier<>(config::getMemberMatcher, () -> {
      });
    } else {
      IndexLoader index = null;
      try {
        index = IndexLoader.open();
        MemberMatcher memberMatcher = index
            .load(config.getModule().projectUri, config.getClasspath(),
                config.getConfiguration().getObserverMethodSpecification()).get();
        return new ScopedSupplier<>(() -> memberMatcher, index::close);
      } catch (InterruptedException | ExecutionException | IOException | RuntimeException exception) {
        if (index != null) {
          try {
            index.close();
          } catch (Exception closeException) {
            exception.addSuppressed(closeException);
          }
        }
        if (exception instanceof RuntimeException) {
          throw (RuntimeException) exception;
        }
        throw new BaseException(new UnexpectedMessage("Failed to read index", exception));
      }
    }
  }
}
