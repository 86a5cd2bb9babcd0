/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.wm.ToolWindow (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

/** A tool window (registered in plugin.xml). */
public class ToolWindow {
  private final String id;
  private final ContentManager contentManager = new ContentManager();
  private boolean visible;

  public ToolWindow(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public ContentManager getContentManager() {
    return contentManager;
  }

  public void show(Runnable runnable) {
    visible = true;
    if (runnable != null) {
      runnable.run();
    }
  }

  public void show() {
    show(null);
  }

  public void activate(Runnable runnable) {
    show(runnable);
  }

  public void hide() {
    visible = false;
  }

  public boolean isVisible() {
    return visible;
  }
}
