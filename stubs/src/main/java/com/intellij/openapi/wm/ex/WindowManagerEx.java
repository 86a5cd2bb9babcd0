/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.wm.ex.WindowManagerEx (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import java.awt.Frame;
import java.awt.Window;

/** Knows the host's windows. */
public class WindowManagerEx {
  private static final WindowManagerEx INSTANCE = new WindowManagerEx();

  public static WindowManagerEx getInstanceEx() {
    return INSTANCE;
  }

  /** The focused window, or null. */
  public Window suggestParentWindow(Project project) {
    return java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** A visible frame, or null. */
  public Frame findVisibleFrame() {
    for (Frame f : Frame.getFrames()) {
      if (f.isVisible()) {
        return f;
      }
    }
    return null;
  }
}
