/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.options.ShowSettingsUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.host.HostApplication;
import com.intellij.host.SettingsDialog;

/** Opens the settings dialog at a page. */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  /** Shows the page of that class (registered in plugin.xml, else created by its constructor). */
  public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
    T page;
    try {
      page = configurableClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    HostApplication app = (HostApplication) ApplicationManager.getApplication();
    new SettingsDialog(page, app).show();
  }
}
