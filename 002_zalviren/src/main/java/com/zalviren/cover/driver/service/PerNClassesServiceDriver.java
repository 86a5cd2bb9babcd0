/*
 * Processes classes one group at a time, taking an analyzer service from the pool for each group,
 * so the pool can restart it after its set number of uses. It groups testable methods by class and
 * checks for cancellation before each group. Each group gets a fresh cache and an analysis
 * supplier tied to that group's launcher. After each group, whether or not it failed, listeners
 * get the class's methods and timing. The pool is closed both at the start and at the end.
 */
package com.zalviren.cover.driver.service;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analysis.AnalysisEngine;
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
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.Launcher;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.matching.MemberMatcher;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/** Driver that acquires an analyzer service from the pool for each group of classes. */
public class PerNClassesServiceDriver extends TestGenerator implements ClassProcessor{
  private static final Logger LOGGER = LogConfig.getLoggerFor(PerNClassesServiceDriver.class);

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

    // Only checked when assertions are enabled; the driver relies on the pool launching remote
    // services.
    assert (session.isAnalyzerServiceEnabled()):
        "PerNClassesServiceDriver can only be used with remote analysis enabled";

    GeneratorUtils.setPhase(Phase.CREATING_PHASE);

    final Set touchedClasses = new LinkedHashSet<>();
    // Drops any service left from before, so the first acquire starts one with this session's idle
    // timeout.
    servicePool.closeService();

    LOGGER.debug("Configuration:{}{}", System.lineSeparator(), session);

    try (SegmentScope timer = new SegmentScope(timers.logger.getTotalStopwatch())) {
      eventListeners.onClassesFound(classList);
      Map<String, List<Member>> classTuples = groupTestableMethods(classList, eventListeners, logAppenders);
      for (Map.Entry<String, List<Member>> entry : classTuples.entrySet()) {
        // Cancellation stops the remaining groups by throwing; the exception reaches the catch
        // below and becomes the session message.
        if (isCancelled.get()) {
          throw new BaseException(new AnalysisCancelledMessage());
        }
        // A new cache for each group, so testability results are not carried from one class to the
        // next.
        TestabilityCache testabilityCache = new TestabilityCache(memberMatcher);

        Launcher<AnalyzerService> rpcRef =
            servicePool.acquire(session.getIdleTimeout());
        // The analysis is only built when analyzeClass calls the supplier, over the launcher
        // acquired for this group.
        Supplier<AnalysisEngine> analysisSupplier =
            () -> {
              AnalyzerService rpc =
                  this.analyzeWith(
                      rpcRef, session.isAnalyzerServiceEnabled(), testabilityCache);
              return this.createAnalysis(rpc, session).build();
            };
        String className = entry.getKey();
        List<Member> methods = entry.getValue();
        try {
          analyzeClass(session, memberMatcher, touchedClasses, analysisSupplier, className, methods,
                  fileBackups, eventListeners, cc, isCancelled);
        } finally {
          // Runs even when analysis threw, so listeners hear about every class that was started.
          eventListeners.onMethodItems(
                  new ClassUnderTest(methods),
                  Collections.singletonList(new TimingReader(timers.logger)));
        }
      }
      eventListeners.onSessionMessage(Optional.empty());
    } catch (Throwable e) {
      // Failures other than BaseException are wrapped in an UnexpectedMessage with empty text; the
      // original is rethrown, and SneakyThrows lets a checked Throwable pass the signature.
      eventListeners.onSessionMessage(
          Optional.of(e instanceof BaseException ? ((BaseException) e).getBaseMessage() : new UnexpectedMessage("", e)));
      throw e;
    } finally {
      // Runs on every exit, so no launcher from this pool stays open after process ends.
      servicePool.closeService();
    }
  }
}
