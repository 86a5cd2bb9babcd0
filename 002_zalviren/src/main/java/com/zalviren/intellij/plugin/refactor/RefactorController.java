/*
 * Plans refactoring recipes from a list of messages and applies them through a RefactoringExecutor
 * backed by an IntelliJ dependency engine, which edits module dependencies through
 * DependencyEditor. Each refactor run builds one property map for analytics: the engine class, the
 * supporting modificator class or "None found", and the recipe count. The run then either reports
 * that nothing was needed, applies the recipes and notifies once per recipe, or reports a
 * BaseException and shows an error. Without a TelemetryService, analytics and the error reporter
 * stay null and their helpers do nothing.
 */
package com.zalviren.intellij.plugin.refactor;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.refactoring.RefactoringExecutor;
import com.zalviren.cover.refactoring.model.Refactoring;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.refactor.dependency.DependencyEditor;
import com.zalviren.intellij.plugin.dependency.IntellijDependencyEngine;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.telemetry.reporting.ErrorReporter;
import com.intellij.externalSystem.DependencyModifierService;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Controller for logic that refactors user code.
 */
public class RefactorController {
  private static Logger logger = LogConfig.getLoggerFor(RefactorController.class);
  private final Module module;
  private RefactoringExecutor engine;
  private AnalyticsSink analytics;
  private ErrorReporter errorReporter;
  private final Project project;
  /**
   * Sent as the "RefactorEngine" property of every analytics event, whichever modificator is
   * found.
   */
  private static final String refactorEngineClassName = IntellijDependencyEngine.class.getName();

  public RefactorController(Project project, Module module,
                            @Nullable TelemetryService telemetryService) {
    this.project = project;
    this.module = module;
    if (telemetryService != null) {
      analytics = telemetryService.getAnalytics();
      errorReporter = telemetryService.getErrorReporter();
    }
    // Built once per controller, so all planning and applying goes through this engine for the
    // given project and module.
    IntellijDependencyEngine intellijDependencyEngine =
      new IntellijDependencyEngine(project, new DependencyEditor(
        project, new DependencyModifierService(project)), module);
    engine = new RefactoringExecutor(intellijDependencyEngine);

  }

  /**
   * Plans anew on each call, so refactor, hasRecipes and countRecipes each rerun planning over the
   * messages instead of sharing a result.
   */
  private List<Refactoring> getRecipes(List<BaseMessage> messages) {
    return engine.plan(messages);
  }

  /**
   * Finds refactoring recipes and applies them.
   *
   * @param messages List of messages that may require refactoring.
   */
  public final void refactor(List<BaseMessage> messages) {
    logger.info(Messages2.REFACTOR_STARTING);
    List<Refactoring> recipes = getRecipes(messages);
    int count = recipes.size();
    Map<String, Object> props = new HashMap<>();
    props.put("RefactorEngine", refactorEngineClassName);
    // Takes the first extension that supports the module; with no supporting extension the
    // property reads "None found".
    if (DependencyModificatorLookup.findDependencyModificator(project, module).isPresent()) {
      props.put("DependencyModificator",
        DependencyModificatorLookup.findDependencyModificator(project, module).get().getClass().getName());
    } else {
      props.put("DependencyModificator", "None found");
    }
    props.put("RecipeCount", count);
    trackEvent("Refactor Start", props);
    // With no recipes the run ends early with the same props, RecipeCount 0, and apply is never
    // called.
    if (recipes.isEmpty()) {
      // Finished without any need for refactoring
      trackEvent("Refactor Ended", props);
      showNotification(Messages2.NO_REFACTORING_NEEDED, NotificationType.INFORMATION);
      return;
    }
    try {
      engine.apply(recipes);

      trackEvent("Refactor Success", props);

      // Report the successfully completed refactorings to the user
      recipes.stream().forEach(
          r -> showNotification(MessageFormat.format(Messages2.REFACTORING_APPLIED, r.describe()),
                                NotificationType.INFORMATION));
    } catch (BaseException exception) {
      // Only BaseException is caught here; any other exception from apply reaches the caller after
      // "Refactor Start" has already been recorded.
      trackEvent("Refactor Failure", props);
      report(exception, "Refactor Failure");
      showNotification(Messages2.REFACTOR_FAILED, NotificationType.ERROR);
      return;
    }
  }

  private void report(BaseException exception, String eventName) {
    if (errorReporter != null) {
      errorReporter.report(exception, eventName);
    }
  }

  private void trackEvent(String event, Map<String, Object> props) {
    if (analytics != null) {
      analytics.record(GeneratorUtils.createMessage(event, props));
    }
  }

  private void showNotification(String content, NotificationType type) {
    // A NullPointerException while looking up the group or notifying is ignored, so the user just
    // sees no message and the refactor outcome is unchanged.
    try {
      Notification notification =
        NotificationGroupManager.getInstance().getNotificationGroup("RefactorNotificationGroup")
          .createNotification(content, type);
      notification.notify(project);
    } catch (NullPointerException ignore) {
    }
  }

  public final boolean hasRecipes(List<BaseMessage> messages) {
    List<Refactoring> recipes = getRecipes(messages);
    return !recipes.isEmpty();
  }

  public final int countRecipes(List<BaseMessage> messages) {
    return getRecipes(messages).size();
  }
}
