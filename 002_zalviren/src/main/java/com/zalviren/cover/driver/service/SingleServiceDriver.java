/*
 * Runs all classes of a session against one analyzer service and one analysis engine. When the
 * session enables the service, the launcher is created through the pool with a one-hour lifespan.
 * Testable methods are then grouped by class, and each class is analyzed through a delegate that
 * wraps the shared engine. The delegate ignores close, so per-class code cannot close the shared
 * engine. The engine closes once after the loop, and the launcher in the final block.
 */
package com.zalviren.cover.driver.service;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.combination.CombinationCallback;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.timing.TimingReader;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.Launcher;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.matching.MemberMatcher;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/** Driver for managing a single Java Analyzer Service */
public class SingleServiceDriver extends TestGenerator implements ClassProcessor{
  private static final Logger LOGGER = LogConfig.getLoggerFor(SingleServiceDriver.class);
  /**
   * Lifespan given to createService in place of the session's idle timeout.
   */
  private static final Duration SERVICE_TIMEOUT = Duration.ofHours(1);

  /**
   * An implementation of {@link AnalysisEngine} that delegates actual work to another instance,
   * specifically the provided {@link #analysis}.
   */
  static final class AnalysisDelegate implements AnalysisEngine {
    /**
     * The shared engine, owned and closed by process.
     */
    private final AnalysisEngine analysis;

    public AnalysisDelegate(final AnalysisEngine analysis) {
      this.analysis = analysis;
    }

    @Override
    public final ResultSpliterator analyze(MethodsUnderTest analysisInput) {
      return this.analysis.analyze(analysisInput);
    }

    /**
     * Does nothing, so closing the delegate leaves the shared engine open for the next class.
     */
    @Override
    public final void close() {
      // NoOp.
    }
  }

  @SneakyThrows
  @Override
  public final void process(
      AnalysisSession session,
      MemberMatcher memberMatcher,
      FileBackups fileBackups,
      List<Member> classList,
      CompositeListener eventListeners,
      CombinationCallback cc,
      Supplier<Boolean> isCancelled,
      LogAppenders logAppenders,
      AnalyzerServicePool servicePool) {

    GeneratorUtils.setPhase(Phase.CREATING_PHASE);
    // Stays null when the service is disabled; analyzeWith then gets null with a false flag, and
    // the final block skips the close.
    Launcher<AnalyzerService> rpcRef = null;
    try (SegmentScope timer = new SegmentScope(timers.logger.getTotalStopwatch())) {

      // Initialize the analysis service, if enabled for this session.
      if (session.isAnalyzerServiceEnabled()) {
        // createService closes any launcher the pool already holds and starts a fresh one.
        rpcRef = servicePool.createService(SERVICE_TIMEOUT);
      }

      eventListeners.onClassesFound(classList);

      Map<String, List<Member>> classTuples = groupTestableMethods(classList, eventListeners, logAppenders);
      // With no testable class, the method returns before any analysis is built; on this path no
      // session message is sent, but the launcher is still closed.
      if (classTuples.isEmpty()) {
        return;
      }

      TestabilityCache testabilityCache = new TestabilityCache(memberMatcher);
      AnalyzerService rpc = this.analyzeWith(
              rpcRef, session.isAnalyzerServiceEnabled(), testabilityCache);
      // One engine for all classes, closed when the loop ends or throws.
      try (AnalysisEngine analysis = this.createAnalysis(rpc, session).build()) {
        final Set touchedClasses = new LinkedHashSet<>();
        for (Map.Entry<String, List<Member>> entry : classTuples.entrySet()) {
          // Cancellation skips the remaining classes without an exception, so the run still ends
          // with an empty session message.
          if (isCancelled.get()) {
            continue;
          }
          List<Member> methods = entry.getValue();
          try {
            // Each class gets a new delegate over the same engine.
            analyzeClass(
                session,
                memberMatcher,
                touchedClasses,
                () -> new AnalysisDelegate(analysis),
                entry.getKey(),
                methods,
                fileBackups,
                eventListeners,
                cc,
                isCancelled);
          }
          finally {
            // Sent even when analyzeClass throws, so every visited class is reported with the
            // timing so far.
            eventListeners.onMethodItems(
                new ClassUnderTest(methods),
                Collections.singletonList(new TimingReader(timers.logger)));
          }
        }
      }
      eventListeners.onSessionMessage(Optional.empty());
    } catch (Throwable e) {
      // Failures other than BaseException are wrapped with empty text, then rethrown unchanged.
      eventListeners.onSessionMessage(
          Optional.of(e instanceof BaseException ? ((BaseException) e).getBaseMessage() : new UnexpectedMessage("", e)));
      throw e;
    } finally {
      // The launcher is closed directly rather than through the pool's closeService, so the pool's
      // own reference is not cleared here.
      if (rpcRef != null) {
        rpcRef.close();
      }
    }
  }
}
