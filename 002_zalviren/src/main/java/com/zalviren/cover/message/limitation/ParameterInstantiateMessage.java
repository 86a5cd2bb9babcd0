package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.Member;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Could not create an instance of a class because a parameter could not be instantiated. */
public class ParameterInstantiateMessage extends LimitationMessage {
  public final Member method;
  /**
   * Printed as given; nothing here checks it against the method's parameter count.
   */
  public final int parameterIndex;
  public final ClassName parameterType;
  /**
   * May be null when the name is unknown, in which case getMessage prints an empty name.
   */
  @Nullable public final String parameterName;

  /**
   * Constructor.
   *
   * @param method method being instantiated, e.g. a constructor
   * @param parameterIndex index of the parameter in question
   * @param parameterName name of the parameter in question
   * @param parameterType type of the parameter in question
   */
  @JsonCreator
  public ParameterInstantiateMessage(
      @JsonProperty("method") Member method,
      @JsonProperty("paramIndex") int parameterIndex,
      @JsonProperty("paramType") ClassName parameterType,
      @Nullable @JsonProperty("paramName") String parameterName) {
    this.method = method;
    this.parameterIndex = parameterIndex;
    this.parameterType = parameterType;
    this.parameterName = parameterName;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // E.g. "Could not construct an instance of X. Can't instantiate parameter p (1) of type Y"; a
    // null name leaves two spaces before "(1)".
    return "Could not construct an instance of "
        + method.getSimpleClassName()
        + ". Can't instantiate parameter "
        + (parameterName != null ? parameterName : "")
        + " ("
        + parameterIndex
        + ") of type "
        + parameterType.getSimpleClassName();
  }

  @TestingOnly
  static List<ParameterInstantiateMessage> createTestInstances() {
    // getConstructor throws a checked exception, although String(String) always exists.
    try {
      Constructor<String> stringConstructor = String.class.getConstructor(String.class);
      return Arrays.asList(
          new ParameterInstantiateMessage(
              Member.of(stringConstructor), 1, ClassName.of(String.class), "string"),
          new ParameterInstantiateMessage(
              Member.of(stringConstructor), 1, ClassName.of(String.class), null));
    } catch (NoSuchMethodException e) {
      // Reached only if that constructor were missing; it is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
