/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.actions.WhatsNewAction (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.actions;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.net.URI;
import java.nio.file.Path;

/** Shows a "what's new" page in an editor tab of the project. */
public final class WhatsNewAction {
  private WhatsNewAction() {
  }

  /**
   * Opens the page at {@code url} in an HTML preview tab (named by the host's text
   * {@code tab.title.html.preview}); the host has no embedded browser, so the address also goes to
   * its browser launcher.
   */
  public static void openWhatsNewPage(Project project, String url) {
    String path = URI.create(url).getPath();
    String name = path == null || path.isEmpty() || path.endsWith("/")
        ? "index.html" : path.substring(path.lastIndexOf('/') + 1);
    VirtualFile page = new VirtualFile(Path.of(System.getProperty("java.io.tmpdir"), name));
    FileEditorManager.getInstance(project).openPreview(IdeBundle.message("tab.title.html.preview"), page);
    BrowserLauncher.getInstance().browse(url, null, project);
  }
}
