/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.SettingsEditorFragment (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.openapi.options.SettingsEditor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.JComponent;

/** One part of a run configuration editor: a component reset from and applied to the configuration. */
public class SettingsEditorFragment<S, C extends JComponent> extends SettingsEditor<S> {
  private final String id;
  private final String name;
  private final String group;
  private final C component;
  private final int priority;
  private final BiConsumer<S, C> reset;
  private final BiConsumer<S, C> apply;
  private final Predicate<S> initialSelection;
  private String hint;
  private String actionHint;
  private Function<C, JComponent> editorGetter;

  public SettingsEditorFragment(String id, String name, String group, C component, int priority,
      BiConsumer<S, C> reset, BiConsumer<S, C> apply, Predicate<S> initialSelection) {
    this.id = id;
    this.name = name;
    this.group = group;
    this.component = component;
    this.priority = priority;
    this.reset = reset;
    this.apply = apply;
    this.initialSelection = initialSelection;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getGroup() {
    return group;
  }

  public int getPriority() {
    return priority;
  }

  public C component() {
    return component;
  }

  public boolean isInitiallyVisible(S s) {
    return initialSelection == null || initialSelection.test(s);
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public String getHint(JComponent c) {
    return hint;
  }

  public void setActionHint(String actionHint) {
    this.actionHint = actionHint;
  }

  public String getActionHint() {
    return actionHint;
  }

  public void setEditorGetter(Function<C, JComponent> editorGetter) {
    this.editorGetter = editorGetter;
  }

  public JComponent getEditorComponent() {
    return editorGetter == null ? component : editorGetter.apply(component);
  }

  @Override
  protected void resetEditorFrom(S s) {
    if (reset != null) {
      reset.accept(s, component);
    }
  }

  @Override
  protected void applyEditorTo(S s) {
    if (apply != null) {
      apply.accept(s, component);
    }
  }

  @Override
  protected JComponent createEditor() {
    return component;
  }
}
