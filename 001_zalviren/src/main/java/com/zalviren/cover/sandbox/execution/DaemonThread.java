/*
 * Wraps the JDK default thread factory so every thread made through factory is a daemon and cannot
 * keep the JVM running.
 */
package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Make created threads daemons.
 */
public class DaemonThread {
  public static final ThreadFactory DEFAULT_THREAD_FACTORY =
    Executors.defaultThreadFactory();

  public static Thread factory(Runnable r) {
    Thread t = DEFAULT_THREAD_FACTORY.newThread(r);
    t.setDaemon(true);
    return t;
  }
}
