/*
 * A mock node in the step graph that keys its method stubs (Condition objects) by signature.
 * stubFor creates a stub on first request. Condition.unregister removes a stub through getStubMap
 * once Requirement.finish has emptied its action list. getActions flattens the actions of every
 * stub, and describe and toString render the mock and its stubs as text.
 */
package com.zalviren.cover.ris.stubbing.actions;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.Tag;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * A mock node, holding the stubs of its methods.
 */
public final class Rule extends Node2 {

  @Nullable
  public String beanClass;

  @Nullable
  public final String springBeanName;

  /**
   * A TreeMap, so getMethodStubs, getActions and toString walk the stubs in MethodSignature order,
   * not in the order they were added.
   */
  private final SortedMap<MethodSignature, Condition> methodStubs;

  public Rule(StepGraph steps, Tag id, @Nullable String beanClass,
              @Nullable String springBeanName) {
    super(steps, id);
    this.beanClass = beanClass;

    this.methodStubs = new TreeMap<>();
    this.springBeanName = springBeanName;
  }

  /**
   * Return the stub action for a method. If none is present, a new one is added.
   */
  public final Condition stubFor(MethodSignature method) {
    // Repeated calls with an equal signature return the same Condition, so all actions for one
    // method collect in one stub.
    return methodStubs.computeIfAbsent(method, key -> new Condition(Rule.this, method));
  }

  public final Collection<Condition> getMethodStubs() {
    return methodStubs.values();
  }

  public final Map<MethodSignature, Condition> getStubMap() {
    return methodStubs;
  }

  /**
   * Insertion order is kept: stubs in signature order, and within each stub its actions in the
   * order they were appended.
   */
  public final Set<Requirement> getActions() {
    Set<Requirement> all = new LinkedHashSet<>();
    for (Condition mock : methodStubs.values()) {
      all.addAll(mock.getActions());
    }
    return all;
  }

  @Override
  public final void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitRule(this);
  }

  public final String describe() {
    StringBuilder builder = new StringBuilder();

    // construct a mocking rule
    builder.append(getName());
    builder.append(" = Mockito.mock(");

    // A null beanClass prints without the .class suffix, e.g. "Mockito.mock(<unknown>,
    // springBeanName=n/a)".
    if (beanClass == null) {
      builder.append("<unknown>");
      builder.append(", springBeanName=");
    } else {
      builder.append(this.beanClass);
      builder.append(".class, springBeanName=");
    }
    if (springBeanName != null) {
      builder.append('\'');
      builder.append(springBeanName);
      builder.append('\'');
    } else {
      builder.append("n/a");
    }
    builder.append(')');

    builder.append(" [");
    builder.append(tag);
    // Only invocation tags carry a start index; other tags print by their toString alone.
    if (tag instanceof Invocation2) {
      builder.append(", idx ");
      builder.append(((Invocation2) tag).getStart());
    }
    builder.append(']');

    return builder.toString();
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.describe());

    // stringify the method stubs, sorted by signature, one per line
    for (Condition condition : getMethodStubs()) {
      // Each stub goes on its own line after the header, with its when(...) text from
      // Condition.toString.
      builder.append(ClassNames.lineSeparator);
      builder.append(condition);
    }
    return builder.toString();
  }
}
