/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.options.SettingsEditor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** The editor of settings of type S: reset from them, apply to them. */
public abstract class SettingsEditor<S> {
  private final java.util.List<Runnable> listeners = new java.util.ArrayList<>();

  protected abstract void resetEditorFrom(S s);

  protected abstract void applyEditorTo(S s) throws ConfigurationException;

  protected abstract JComponent createEditor();

  public final void resetFrom(S s) {
    resetEditorFrom(s);
  }

  public final void applyTo(S s) throws ConfigurationException {
    applyEditorTo(s);
  }

  public final JComponent getComponent() {
    return createEditor();
  }

  public void addSettingsEditorListener(Runnable listener) {
    listeners.add(listener);
  }

  protected final void fireEditorStateChanged() {
    listeners.forEach(Runnable::run);
  }
}
