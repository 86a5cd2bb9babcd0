/*
 * Opens a feedback survey page in the browser: the menu action opens it at once, while
 * showSurveyIfDue opens it only after the user confirms in a FeedbackDialog, and only once seven
 * days have passed and the license does not disable surveys.
 */
package com.zalviren.intellij.plugin.actions;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;

public class BrowserFeedbackAction extends DumbAwareAction {

  private static final Logger logger = LogConfig.getLoggerFor(BrowserFeedbackAction.class);

  private static final Duration surveyPeriod = Duration.ofDays(7);

  @Override
  public void actionPerformed(AnActionEvent e) {
    showSurvey(e.getProject(), false);
  }

  private static void showSurvey(Project project, boolean confirmFirst) {
    // When confirmFirst is false the dialog is never built; otherwise the page opens only if the
    // user presses OK.
    if (!confirmFirst || new FeedbackDialog(project).showAndGet()) {
      TestGenerationSupport.openInBrowser("https://survey.vendor.example/feedback", project);
    }
  }

  /** Show the survey if it hasn't been shown recently, otherwise do nothing. */
  public final boolean showSurveyIfDue(Project project, LocalDateTime modTime) {
    Duration elapsedTime = Duration.between(modTime, LocalDateTime.now());
    // Due when at least seven days have elapsed: a time eight days ago gives 7 <= 8, so it is due,
    // and exactly seven days also counts.
    boolean isDue = surveyPeriod.compareTo(elapsedTime) <= 0;
    // The && skips the license lookup entirely when the survey is not due.
    boolean shown = isDue && surveysEnabled();
    if (shown) {
      showSurvey(project, true);
    }
    return shown;
  }

  private boolean surveysEnabled() {
    // Try-with-resources closes the manager after the refresh; any exception, including one thrown
    // while closing, yields false.
    try (LicenseManager2 lm = TestGenerationSupport.getDefaultLicense()) {
      lm.refresh();
      return !TestGenerationSupport.isSurveysDisabled(lm);
    } catch (Exception e) {
      logger.error("Could not determine license status. Avoiding survey conservatively", e);
      return false;
    }
  }
}
