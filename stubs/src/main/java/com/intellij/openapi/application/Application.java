/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.application.Application (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/** The running host. */
public interface Application extends ComponentManager {
  void runReadAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  void runWriteAction(Runnable action);

  <T> T runWriteAction(Computable<T> computation);

  void invokeLater(Runnable runnable);

  void invokeAndWait(Runnable runnable);

  Future<?> executeOnPooledThread(Runnable action);

  <T> Future<T> executeOnPooledThread(Callable<T> action);

  boolean isDispatchThread();

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  boolean isReadAccessAllowed();
}
