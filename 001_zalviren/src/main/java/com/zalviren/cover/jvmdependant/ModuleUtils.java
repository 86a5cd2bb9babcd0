package com.zalviren.cover.jvmdependant;

import java.lang.instrument.Instrumentation;

/** Utilities for opening modules. */
public class ModuleUtils {

  /**
   * Does nothing in this implementation.
   *
   * @param instrumentation the instrumentation instance
   * @param recipientModuleClass a class that will need to access classes
   * @param moduleToOpenClass a class on the module that needs to open its package
   */
  public static void openModuleOf(
      Instrumentation instrumentation, Class<?> recipientModuleClass, Class<?> moduleToOpenClass) {
    // Do Nothing
  }
}
