package com.zalviren.intellij.plugin.listeners;

/** Interface for callbacks to track life cycle of a component */
public interface LifecycleCallbacks {
  /** Run on component's start. */
  public void start();

  /** Run on component's stop. */
  public void finish();
}
