package com.zalviren.intellij.plugin.telemetry.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.LicenseNotActiveMessage;
import io.sentry.connection.EventSendCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/**
 * The run's error-reporting listener hears the class events under the names the generation run
 * calls, and hands on the internal errors among them (not the user's own, such as licensing).
 */
class ErrorReportingListenerTest {

  @Test
  void reportsInternalErrorsOfTheRunsClassEvents() {
    List<BaseMessage> reported = new ArrayList<>();
    TestGenerationListener listener = new ErrorReportingListener(new ErrorReporter() {
      @Override
      public void report(Throwable throwable, String message, EventSendCallback callback, ReportType type) {
        reported.add(((BaseException) throwable).getBaseMessage());
      }

      @Override
      public boolean isInternalAllowed() {
        return true;
      }

      @Override
      public boolean isTelemetryEnabled() {
        return true;
      }
    });
    ClassUnderTest cut = new ClassUnderTest("demo.Calc");
    BaseMessage skipped = new UnexpectedMessage("skipped");
    BaseMessage completed = new UnexpectedMessage("completed");
    BaseMessage ended = new UnexpectedMessage("ended");
    listener.onClassSkipped(cut, skipped);
    listener.onClassCompleted(cut, Optional.of(completed), false);
    listener.onClassEnded(cut, Optional.of(ended), false);
    listener.onClassSkipped(cut, new LicenseNotActiveMessage());
    assertEquals(List.of(skipped, completed, ended), reported);
  }
}
