/*
 * Reports that building an object during the Arrange step threw an exception. It keeps a text
 * reference to the constructing method and the thrown exception, and turns both into a readable
 * message. Jackson rebuilds it from the "constructingMethod" and "cause" properties, and the
 * computed message is kept out of JSON.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.Member;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** An exception was thrown during Arrange. */
public class ArrangeThrowsMessage extends LimitationMessage {
  public final String constructingMethod;

  /** Constructor used by Jackson. */
  @JsonCreator
  public ArrangeThrowsMessage(
      @JsonProperty("constructingMethod") String constructingMethod,
      @JsonProperty("cause") Throwable e) {
    this.constructingMethod = constructingMethod;
    // getMessage reads the cause back through getSerializableCause, so the text it produces
    // depends on what is attached here.
    this.initCause(e);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Could not create an instance of class using "
        + constructingMethod
        + ". An exception has been thrown: "
        + getSerializableCause().getCauseNameAndMessage();
  }

  @TestingOnly
  static List<ArrangeThrowsMessage> createTestInstances() {
    // A real public method is looked up by reflection so that Member.of gets a genuine Method. The
    // checked NoSuchMethodException is rewrapped unchecked, because getMessage is declared public
    // in this class.
    Method method = null;
    try {
      method = ArrangeThrowsMessage.class.getMethod("getMessage");
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    Member member = Member.of(method);

    // Joins the member's class name and method name with a dot to form the reference shown in the
    // message.
    final String methodReference = member.getClassName() + '.' + member.getMethodName();
    // The two samples differ only in whether the cause carries message text, so both shapes of the
    // message are covered.
    return Arrays.asList(
        new ArrangeThrowsMessage(methodReference, new NullPointerException("Test message")),
        new ArrangeThrowsMessage(methodReference, new NullPointerException()));
  }
}
