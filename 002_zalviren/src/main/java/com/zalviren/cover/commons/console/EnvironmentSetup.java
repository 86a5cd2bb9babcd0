package com.zalviren.cover.commons.console;

public class EnvironmentSetup implements AutoCloseable {

  @Override
  public void close() {
    // Always fails with a NullPointerException.
    throw null;
  }

  public static void disableHeadless() {
    // Forces AWT into headless mode.
    System.setProperty("java.awt.headless", "true");
  }

  public static void disableLoggingSystem() {
    // Turns off Spring Boot's logging system.
    System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
  }
}
