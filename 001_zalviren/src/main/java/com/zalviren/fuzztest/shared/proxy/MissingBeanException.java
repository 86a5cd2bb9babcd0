package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.spring.BeanSetInfo;

import java.util.stream.Collectors;

/**
 * Exception thrown if this constructor needs Spring beans that it couldn't find on the classpath.
 */
public class MissingBeanException extends Exception {
  private final BeanSetInfo missingBeans;

  /**
   * Constructs a new {@code MissingBeanException}.
   *
   * @param missingBeans missing dependencies
   * @param cause The exception thrown as the cause of the failure
   */
  public MissingBeanException(BeanSetInfo missingBeans, Throwable cause) {
    super(cause);
    this.missingBeans = missingBeans;
  }

  public BeanSetInfo getMissingBeans() {
    return this.missingBeans;
  }

  @Override
  public String getMessage() {
    // Type names are joined with ", ". The type section is always present, even when empty; the
    // name-only section is added only when there is at least one name, e.g. "Missing bean types:
    // a.B, c.D Name only beans: x".
    String missingTypeBeans =
        missingBeans.getBeanTypes().stream().map(Class::getName).collect(Collectors.joining(", "));
    String missingNameOnlyBeans = missingBeans.getNameOnlyBeans().stream().collect(Collectors.joining(", "));
    String message = "Missing bean types: " + missingTypeBeans;
    if (missingNameOnlyBeans.length() > 0) {
      message += " Name only beans: " + missingNameOnlyBeans;
    }
    return message;
  }
}
