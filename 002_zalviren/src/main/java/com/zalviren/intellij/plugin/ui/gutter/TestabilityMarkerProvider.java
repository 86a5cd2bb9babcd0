/*
 * Supplies IntelliJ line markers for testability. Each identifier that names a method, or a class
 * that is not a type parameter, outside test sources gets a message from PsiTestabilityChecker.
 * That message becomes a GutterIconInfo, and GutterMarkerBuilder builds a TestabilityLineMarker
 * from it. Testable entities with a resolved JvmTarget also get two actions: one writes tests
 * through WriteTestsGutterAction, and one writes skeleton tests. PSI reads for names and icon
 * state are wrapped in read actions.
 */
package com.zalviren.intellij.plugin.ui.gutter;

import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.core.PsiMethodFinder;
import com.zalviren.intellij.plugin.core.WriteTestsTaskTracker;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.toolWindow.GenerationToolWindow;
import com.zalviren.intellij.plugin.writetests.WriteSkeletonTestsAction;
import com.intellij.codeInsight.daemon.GutterName;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiTypeParameter;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class TestabilityMarkerProvider extends LineMarkerProviderDescriptor {

  @Override
  public @Nullable LineMarkerInfo<?> getLineMarkerInfo(@NotNull final PsiElement element) {
    // Elements for which isInTestSourceDirectory is true get no marker.
    if (PsiMethodFinder.isInTestSourceDirectory(element)) {
      return null;
    }

    // Markers are anchored on the identifier leaf rather than on the method or class element, so
    // the icon sits on the line of the declared name.
    final PsiElement parent = element.getParent();
    if (element instanceof PsiIdentifier) {
      if (parent instanceof PsiMethod) {
        PsiMethod method = (PsiMethod) parent;
        PsiTestabilityChecker checker = new PsiTestabilityChecker();
        return createMarkerInfo(
            element, method, checker.findMessage(method), this::getMethodName);
      } else if (parent instanceof PsiClass && !(parent instanceof PsiTypeParameter)) {
        final PsiClass psiClass = (PsiClass) parent;
        final PsiTestabilityChecker checker = new PsiTestabilityChecker();
        return createMarkerInfo(
            element, psiClass, checker.findMessage(psiClass), this::getClassName);
      }
    }
    // Every other element, including identifiers of fields or type references, gets no marker.
    return null;
  }

  @Override
  @GutterName
  public String getName() {
    // The label under which this marker type appears in the IDE's gutter icon settings.
    return "Testability Markers";
  }

  private <T extends PsiElement> LineMarkerInfo<PsiElement> createMarkerInfo(
      final PsiElement element,
      final T owner,
      final Optional<TestabilityMessage> message,
      final Function<T, String> nameProvider) {
    // Resolved before the read action below. When it is empty, the builder never gets a test
    // target and the marker has no actions.
    final Optional<JvmTarget> testTarget = JvmTarget.resolveElement(owner);

    return ApplicationManager.getApplication()
        .runReadAction(
            (Computable<LineMarkerInfo<PsiElement>>)
                () -> {
                  final GutterIconInfo state =
                      GutterIconInfo.create(owner, message, nameProvider);

                  final GutterMarkerBuilder builder = new GutterMarkerBuilder();
                  // Only a resolved target is passed on; otherwise the builder keeps its null
                  // default.
                  testTarget.ifPresent(builder::withTestTarget);
                  // The actions lambda runs only inside build, and only for testable states with a
                  // target. Its list order makes WriteTestsGutterAction the renderer's click
                  // action and the skeleton action the second menu entry.
                  return builder
                      .withElement(element)
                      .withState(state)
                      .withActions(
                          jvmTarget ->
                              Arrays.asList(
                                  new WriteTestsGutterAction(
                                      jvmTarget,
                                      ProgressManager.getInstance(),
                                      null,
                                      ApplicationManager.getApplication()
                                              .getService(WriteTestsTaskTracker.class)
                                          ::isRunning,
                                      this::createResultHandler),
                                  // extend action to remove the icon
                                  new WriteSkeletonTestsAction(ProgressManager.getInstance()) {
                                    // Holds the target the provider was given, so getTestContext
                                    // returns the target of this gutter marker.
                                    private JvmTarget testTarget = jvmTarget;

                                    @Override
                                    public void update(@NotNull AnActionEvent e) {
                                      super.update(e);
                                      // Clears the icon after the superclass update, so the menu
                                      // entry shows text only.
                                      e.getPresentation().setIcon(null);
                                    }

                                    @Override
                                    protected JvmTarget getTestContext() {
                                      return this.testTarget;
                                    }
                                  }))
                      .build();
                });
  }

  /**
   * Read under a read action. The name fills the TESTABLE reason text built by GutterIconInfo.
   */
  private String getClassName(final PsiClass aClass) {
    return ApplicationManager.getApplication().runReadAction((Computable<String>) aClass::getName);
  }

  private String getMethodName(final PsiMethod element) {
    return ApplicationManager.getApplication().runReadAction((Computable<String>) element::getName);
  }

  /**
   * Passed as the result handler factory of WriteTestsGutterAction. Each call builds a new
   * GenerationToolWindow for the given run configuration, report manager and telemetry.
   */
  TestGenerationListener createResultHandler(
      CoverRunConfiguration runConfig,
      TestGenerationReportManager reporterManager,
      TelemetryService telemetry) {
    return new GenerationToolWindow(runConfig, reporterManager, telemetry);
  }
}
