/*
 * Shows the welcome pages in a non-modal dialog whose buttons are the page panel's Previous and
 * Next actions plus Close. show is the only way to create one: it picks a parent window, disposes
 * a still-visible earlier dialog held in a weak reference, and shows a fresh one. Closing records
 * the last page reached through the analytics sink.
 */
package com.zalviren.intellij.plugin.ui;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.util.ui.JBUI;

import java.awt.Window;
import java.lang.ref.WeakReference;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * The non-modal welcome dialog that shows a series of introductory pages.
 */
public final class WelcomeDialog extends DialogWrapper {

  /**
   * Weak, so this static field does not keep a closed dialog in memory; get may return null even
   * after a dialog was shown.
   */
  private static WeakReference<WelcomeDialog> instance                                                    = new WeakReference<WelcomeDialog>(null);
  private final  PagePanel                                                     panel;
  private        AnalyticsSink                                                 analytics                   =
    ApplicationManager.getApplication().getService(TelemetryService.class).getAnalytics();

  private WelcomeDialog(final Window parent) {
    // The second argument lets this dialog parent others; modality is then switched off so the IDE
    // stays usable while it is open.
    super(parent, true);
    setModal(false);
    setCancelButtonText(CommonBundle.getCloseButtonText());
    // The panel must exist before init, which calls createActions and createCenterPanel, and both
    // read it.
    panel = new PagePanel(this);
    setResizable(false);
    init();
  }

  @Override
  protected DialogStyle getStyle() {
    return GeneratorUtils.requireNonNull(DialogStyle.COMPACT);
  }

  @Override
  protected JComponent createSouthPanel() {
    final JComponent southPanel = super.createSouthPanel();
    southPanel.setBorder(JBUI.Borders.empty(8, 12));
    return southPanel;
  }

  @Override
  protected Action[] createActions() {
    return new Action[]
             {
               panel.previousAction,
               panel.nextAction,
               getCancelAction()
             };
  }

  @Override
  protected JComponent createCenterPanel() {
    return panel;
  }

  @Override
  public void doCancelAction() {
    // The zero-based index is sent one-based, so closing on the third page records 3.
    analytics.record(GeneratorUtils.createMessageFromPairs("Welcome Screen Closed",
          new String[]{"Last page", Integer.toString(panel.getCurrentPage() + 1)}));
    super.doCancelAction();
  }

  public static void show(final @Nullable Project project) {
    Window parent = WindowManagerEx.getInstanceEx().suggestParentWindow(project);
    // When no window is suggested for the project, the visible IDE frame is used instead.
    if (parent == null) {
      parent = WindowManagerEx.getInstanceEx().findVisibleFrame();
    }
    final WelcomeDialog oldDialog = instance.get();
    if (oldDialog != null && oldDialog.isVisible()) {
      oldDialog.dispose();
    }
    final WelcomeDialog dialog = new WelcomeDialog(parent);
    instance = new WeakReference<WelcomeDialog>(dialog);
    dialog.show();
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myPreferredFocusedComponent;
  }
}
