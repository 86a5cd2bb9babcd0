/*
 * Formats members of the class under test as className.methodName strings for log messages.
 */
package com.zalviren.cover.testrun;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.logging.LogConfig;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public final class MethodFormatter {

  private static final Logger logger = LogConfig.getLoggerFor(MethodFormatter.class);
  private static final Pattern callableDescriptorPattern =
      Pattern.compile("(\\(([A-Za-z0-9\\[_;\\$/]*(\\)[A-Za-z0-9\\[_;\\$/]*)?)?)?");

  public static String describeMethod(Member member) {
    return member.className + "." + member.methodName;
  }

  /**
   * Joins each method with ", ", e.g. members foo and bar of p.A give "p.A.foo, p.A.bar"; a class
   * with no methods gives an empty string.
   */
  public static String describeMethods(ClassUnderTest classUnderTest) {
    return classUnderTest.getMethods().stream().map(MethodFormatter::describeMethod).collect(Collectors.joining(", "));
  }

  private static <T> Stream<Map.Entry<Member, T>> pairWith(
      List<T> results, Member method) {
    return results.stream().<Map.Entry<Member, T>>map((testCase) -> new AbstractMap.SimpleImmutableEntry<>(method, testCase));
  }
}
