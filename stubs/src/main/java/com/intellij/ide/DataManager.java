/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.DataManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

/** Gives the data context of a component. */
public class DataManager {
  private static final DataManager INSTANCE = new DataManager();
  private final Map<Component, DataContext> contexts = new WeakHashMap<>();
  private DataContext focused = DataContext.EMPTY_CONTEXT;

  public static DataManager getInstance() {
    return INSTANCE;
  }

  public synchronized DataContext getDataContext(Component component) {
    DataContext c = component == null ? null : contexts.get(component);
    return c == null ? focused : c;
  }

  public synchronized DataContext getDataContext() {
    return focused;
  }

  /** The host records the data a component (an editor) stands for. */
  public synchronized void registerDataContext(Component component, DataContext context) {
    contexts.put(component, context);
    focused = context;
  }
}
