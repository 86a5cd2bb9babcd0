/*
 * Declares a single-method callback that processes a list of class-under-test members in an
 * analysis session, given the matcher, file backups, listener, output callback, a cancellation
 * supplier, log appenders and a pool of analyzer services.
 */
package com.zalviren.cover.driver.service;

import com.zalviren.matching.MemberMatcher;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.combination.CombinationCallback;

import java.util.List;
import java.util.function.Supplier;

@FunctionalInterface
public interface ClassProcessor {
  void process(
      AnalysisSession session,
      MemberMatcher matcher,
      FileBackups fileBackups,
      List<Member> classUnderTests,
      CompositeListener listener,
      CombinationCallback testFileConsumer,
      Supplier<Boolean> userWantsCancel,
      LogAppenders logAppenders,
      AnalyzerServicePool analyserService);
}
