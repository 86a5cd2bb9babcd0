/*
 * Collects method invocation results in insertion order and wraps them in a MessageList, and turns
 * a method signature into a short English phrase.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.ArrayList;
import java.util.List;

public class ExplanationBuilder {
  public static String describeMethod(MethodSignature method) {
    // <init> is the JVM constructor name, so a constructor of a.b.Foo reads "the Foo constructor",
    // while other methods read "the method bar".
    if ("<init>".equals(method.methodName)) {
      return new StringBuilder("the ").append(ClassName.fromQualifiedName(method.className).getSimpleClassName()).append(" constructor").toString();
    }
    return new StringBuilder("the method ").append(method.methodName).toString();
  }

  private List<MethodInvoker.Result> parts = new ArrayList<>();

  public ExplanationBuilder addPart(MethodInvoker.Result part) {
    parts.add(part);
    return this;
  }

  public MessageList build() {
    // The builder's own list is passed on, so parts added after build also appear in that
    // MessageList.
    return new MessageList(parts);
  }
}
