package com.zalviren.fuzztest.shared.proxy;

/** A failure to instantiate a specific bean. */
public class BeanInstantiationException extends Exception {
  /**
   * Set by the class constructor; the name constructor leaves it null, and the class constructor
   * leaves beanName and resource null.
   */
  private final Class<?> beanClass;
  private String beanName;
  private String resource;

  /**
   * Constructs a new {@code BeanInstantiationException}.
   *
   * @param beanClass the class of the bean that could not be instantiated
   * @param cause The exception thrown as the cause of the failure
   */
  public BeanInstantiationException(Class<?> beanClass, Exception cause) {
    super(cause);
    this.beanClass = beanClass;
  }

  public BeanInstantiationException(String beanName, String resource, Exception cause) {
    super(cause);
    this.beanClass = null;
    this.beanName = beanName;
    this.resource = resource;
  }

  public Class<?> getBeanClass() {
    return beanClass;
  }

  public String getBeanName() {
    return beanName;
  }

  public String getResource() {
    return resource;
  }

  @Override
  public String getMessage() {
    // Uses the class when present, otherwise "name defined in resource", which shows "null" for
    // any missing part.
    final String beanDescription =
        beanClass != null ? beanClass.toString() : beanName + " defined in " + resource;
    return "Could not instantiate bean: " + beanDescription;
  }
}
