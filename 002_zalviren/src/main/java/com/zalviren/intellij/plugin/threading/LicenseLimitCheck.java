/*
 * Blocking run policy that stops a run when the license reports no remaining test creations, plus
 * static helpers for running code on the event dispatch thread or inside read actions. canRun
 * records the limit message when it refuses. createNotification and reportTo build an error
 * notification and an analytics failure from that message, so they are meant to follow a canRun
 * that returned false. The threading helpers share no state with the policy.
 */
package com.zalviren.intellij.plugin.threading;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.intellij.plugin.actions.runpolicy.RunPolicy;
import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stop execution of a run policy if the number of license tests has been exceeded.
 *
 */
public class LicenseLimitCheck implements RunPolicy {

  private LicenseManager2 licenseManager;
  private BaseMessage limitMessage;

  private LicenseLimitCheck() {}

  public LicenseLimitCheck(LicenseManager2 licenseManager) {
    this.licenseManager = licenseManager;
  }

  @Override
  public boolean canRun(TargetResolver targetResolver, CoverRunConfiguration cfg) {
    Optional<Integer> createTests = licenseManager.getRemaining(LicenseFeature2.CREATE_TESTS);
    // An empty Optional means no limit applies, so the run proceeds; a remaining count of 3
    // passes, while 0 or any negative count blocks.
    if (createTests.isPresent() && createTests.get() <= 0) {
      limitMessage = new LicenseLimitExceededMessage();
      return false;
    }
    return true;
  }

  @Override
  public boolean isBlocking() {
    return true;
  }

  @Override
  public Notification createNotification(TargetResolver targetResolver, CoverRunConfiguration cfg) {
    ExceptionFormatter exceptionFormatter = ExceptionFormatter.getInstance();
    // limitMessage is set only by a canRun that returned false; before that it is null.
    String formattedExceptionText = exceptionFormatter.formatMessage(limitMessage);
    String detailedException = exceptionFormatter.formatPluginDetailHtml(limitMessage);
    return new Notification(
        Messages2.NOTIFICATION_GROUP_ID,
        formattedExceptionText,
        detailedException,
        NotificationType.ERROR);
  }

  @Override
  public void reportTo(AnalyticsSink analyticsSink) {
    analyticsSink.record(GeneratorUtils.failureMessage(limitMessage));
  }

  /**
   * On the dispatch thread the supplier runs inline; elsewhere invokeAndWait blocks the caller
   * until the supplier has run there, and the ResultHolder carries its value out of the lambda.
   */
  public static <T> T computeOnEdt(Application application, Supplier<T> supplier) {
    if (application.isDispatchThread()) {
      return supplier.get();
    } else {
      ResultHolder<T> resultHolder = new ResultHolder();
      application.invokeAndWait(() -> resultHolder.value = supplier.get());
      return (T) resultHolder.value;
    }
  }

  /**
   * Unlike computeOnEdt, off the dispatch thread this returns at once, and the runnable runs later
   * via invokeLater.
   */
  public static void runOnEdt(Application application, Runnable runnable) {
    if (application.isDispatchThread()) {
      runnable.run();
    } else {
      application.invokeLater(runnable);
    }
  }

  public static <T> T computeReadAction(Computable<T> computable) {
    Application application = ApplicationManager.getApplication();
    return application.runReadAction(computable);
  }

  /**
   * The application is captured when the function is built; each call then runs the wrapped
   * function under a read action.
   */
  public static <T, R> Function<T, R> readActionFunction(Function<T, R> function) {
    final Application application = ApplicationManager.getApplication();
    return t -> application.runReadAction((Computable<R>) () -> function.apply(t));
  }

  /**
   * Same wrapping as readActionFunction, but it uses the given application instead of the global
   * one.
   */
  public static <T, R> Function<T, R> readActionFunctionOn(
      final Application application, final Function<T, R> function) {
    return t -> application.runReadAction((Computable<R>) () -> function.apply(t));
  }
}
