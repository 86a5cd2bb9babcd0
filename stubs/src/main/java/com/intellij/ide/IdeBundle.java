/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.IdeBundle (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide;

import com.intellij.host.HostBundle;

/** The host's texts (see {@link HostBundle}). */
public final class IdeBundle {
  private IdeBundle() {
  }

  public static String message(String key, Object... params) {
    return HostBundle.message(key, params);
  }
}
