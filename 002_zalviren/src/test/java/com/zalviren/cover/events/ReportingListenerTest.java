package com.zalviren.cover.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.cover.report.TestGenerationReportManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The write-tests run's analytics, recorded by the ReportingListener that the run's listener
 * carries. (The summary of a finished run names its reasons by the codes of ExceptionFormatter,
 * whose encrypted templates this build does not ship, so it stops there.)
 */
class ReportingListenerTest {

  private final List<AnalyticsEvent> recorded = new ArrayList<>();

  private final AnalyticsSink sink = new AnalyticsSink() {
    @Override
    public void record(AnalyticsEvent event) {
      recorded.add(event);
    }

    @Override
    public void close() {
    }
  };

  @Test
  void aStoppedRunSendsOnlyTheFailureOfItsBaseException() {
    ReportingListener listener = new ReportingListener(sink, new TestGenerationReportManager(), true);
    listener.onClassesFound(List.of(Member.of("com.example.Calc", "add", "(II)I")));

    listener.onSessionMessage(Optional.of(new NoMethodsToTestMessage()));
    listener.onErrorWithCause("Error", "failed", new IllegalStateException("not a run failure"));
    listener.onErrorWithCause("Error", "no methods", new BaseException(new NoMethodsToTestMessage()));

    assertEquals(List.of("com.zalviren.cover.write-skeleton-tests-failure"),
        recorded.stream().map(event -> event.name).collect(Collectors.toList()));
    assertEquals(new NoMethodsToTestMessage().getMessage(), recorded.get(0).tags.get("Failure"));
  }
}
