package com.zalviren.cover.commons.io;

/**
 * Small utility class for managing an override/reset lifecycle of Java system properties.
 */
public class SystemPropertyOverride implements AutoCloseable {
  /**
   * Property to reset on close, and the value to restore; a null value clears the property.
   */
  private String propertyName;
  private String propertyValue;

  public SystemPropertyOverride() {
  }

  /**
   * Overrides the named property with the given value (null clears it) until close is called.
   */
  public SystemPropertyOverride(String propertyName, String propertyValue) {
    this.propertyName = propertyName;
    this.propertyValue = System.getProperty(propertyName);
    if (propertyValue == null) {
      System.clearProperty(propertyName);
    } else {
      System.setProperty(propertyName, propertyValue);
    }
  }


  @Override
  public void close() {
    if (propertyName == null) {
      return;
    }
    // A null value clears the property rather than being set, because setProperty rejects null
    // values.
    if (propertyValue == null) {
      System.clearProperty(propertyName);
    } else {
      System.setProperty(propertyName, propertyValue);
    }
  }


  /**
   * Enable headless AWT operation for the rest of this JVM session.
   */
  public static void enableHeadless() {
    // This is not reverted by close. It stays for the whole JVM.
    System.setProperty("java.awt.headless", "true");
  }

  /**
   * Suppresses the Spring Boot logging system by setting the property to 'none'.
   */
  public static void suppressLoggingSystem() {
    // This is also permanent for the JVM and is not undone by any close.
    System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
  }
}
