package com.zalviren.intellij.plugin.actions;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.IdeUrlTrackingParametersProvider;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.jcef.JBCefApp;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;

public class WhatsNewAction extends AnAction implements DumbAware {
  // Marks the end of the release number within the plugin version
  private static char versionSeparator = '-';

  @Override
  public void actionPerformed(AnActionEvent event) {
    openWhatsNew(event.getProject());
  }

  /**
   * Open the "What's New" web page for the current plugin version.
   *
   * <p>Uses an editor tab in the IDE when a project is given and the embedded browser is
   * supported, otherwise opens the page in the external browser.
   */
  public static void openWhatsNew(Project project) {
    openWhatsNewUrl(project, PluginInfo.getVersion(), getTelemetryService());
  }

  private static void openWhatsNewUrl(
      Project project, String version, TelemetryService telemetry) {
    // Keeps the release number before the first '-' and turns its dots into dashes for the URL,
    // e.g. "1.2.3-x" becomes "1-2-3". A version without '-' gives indexOf -1, and substring
    // throws.
    String shortVersion = version.substring(0, version.indexOf(versionSeparator));
    String notesUrl =
        MessageFormat.format(
            "https://docs.vendor.example/whats-new/{0}", shortVersion.replace('.', '-'));
    AnalyticsSink analytics = telemetry.getAnalytics();
    // The embedded page needs both a project and JCEF support. Otherwise the URL is opened
    // externally with the IDE's tracking parameters added.
    if (project != null && JBCefApp.isSupported()) {
      try {
        openInEditorTab(project, notesUrl);
        analytics.record(GeneratorUtils.createMessageFromPairs("What's New Load Success"));
      } catch (Throwable e) {
        ErrorNotifier notifier = new ErrorNotifier(project);
        notifier.notifyInfo(
            Messages2.WHATS_NEW_LOAD_FAILED_TITLE,
            MessageFormat.format(Messages2.WHATS_NEW_LOAD_FAILED_MESSAGE, notesUrl));
        analytics.record(GeneratorUtils.createMessageFromPairs("What's New Load Failure"));
      }
    } else {
      BrowserUtil.browse(
          IdeUrlTrackingParametersProvider.getInstance().augmentUrl(notesUrl));
      analytics.record(GeneratorUtils.createMessageFromPairs("What's New External Load Success"));
    }
  }

  private static void openInEditorTab(Project project, String url) {
    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);

    // The page's editor tab is found by the IDE's HTML preview title; the last match is taken
    // and its file renamed.
    final String htmlPreviewTitle = IdeBundle.message("tab.title.html.preview");
    // This is the platform action of the same simple name, hence the full qualification.
    com.intellij.ide.actions.WhatsNewAction.openWhatsNewPage(project, url);

    // reduce keeps the last matching editor, taken to be the tab just opened.
    Optional<FileEditor> renamedEditor =
        Arrays.stream(fileEditorManager.getAllEditors())
            .filter(editor -> htmlPreviewTitle.equals(editor.getName()))
            .reduce((editor1, editor2) -> editor2);

    // By assumption we have opened a new tab in this method, so it should always be 'present'
    VirtualFile file = renamedEditor.get().getFile();
    try {
      // Renaming is best-effort; a failure leaves the tab title unchanged.
      file.rename(null, Messages2.WHATS_NEW_TAB_TITLE);
    } catch (IOException e) {
      return;
    }
  }

  private static TelemetryService getTelemetryService() {
    return ApplicationManager.getApplication().getService(TelemetryService.class);
  }
}
