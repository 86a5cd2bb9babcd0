/*
 * Replays the constructor call that created an object by adding it as an invocation step. resolve
 * applies only when the creator is a ConstructorInvocation of a non-proxy class that starts before
 * the deadline of the input operation and was not made reflectively. It then checks earlier steps
 * for use of the new object, resolves the constructor through the class loader, requires it to be
 * found for packageName in the class index and its declaring class to be supported, and only then
 * edits the graph. Every rejection returns null.
 */
package com.zalviren.cover.ris.extract.strategy;

import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.arrange.ArrangeStep;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Operation;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.engine.ClassInfoIndex;

import java.lang.reflect.Executable;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class DirectCallStrategy implements InvocationSelector {

  private static final Logger LOGGER = LogSupport.getLogger(DirectCallStrategy.class);

  private final ClassInfoIndex classInfoIndex;

  private final SpringContextModel model;

  private final ClassLoader classLoader;

  private final String packageName;

  /**
   * Decides what happens when an earlier step already involves the new object: false makes resolve
   * return null, true goes on to build the step.
   */
  private final boolean warnOnly;

  public DirectCallStrategy(
      SpringContextModel model,
      ClassLoader classLoader,
      ClassInfoIndex classInfoIndex,
      String packageName,
      boolean warnOnly) {
    this.classInfoIndex = classInfoIndex;
    this.model = model;
    this.classLoader = classLoader;
    this.packageName = packageName;
    this.warnOnly = warnOnly;
  }

  @Nullable
  @Override
  public final Node2 resolve(Tag creator, ArrangeStep inputOperation, StepGraph inputFlow) {
    // Only constructor calls can be replayed by this strategy.
    if (!(creator instanceof ConstructorInvocation)) {
      return null;
    }
    final ConstructorInvocation newInvocation = (ConstructorInvocation) creator;
    // Recorded constructors of proxy classes are never replayed.
    if (this.model.isProxyClass(newInvocation.method.className)) {
      return null;
    }

    /* The invocation to `new` must happen before the current edge */
    if (newInvocation.getStart() >= InvocationSelector.deadlineIndex(inputOperation)) {
      return null;
    }

    /* Skip `new` operations performed through reflection */
    if (this.model.reflectiveTypeOf(creator) != null) {
      return null;
    }

    /* Look for an earlier step that already uses the created object */
    final Event consumed = inputOperation.getConsumer().event;
    Operation<?> modifier = null;
    // Takes the first step, in graph order, whose event lies inside the constructor invocation.
    for (Operation<?> step : inputFlow.getStepsInOrder()) {
      if (!newInvocation.contains(step.event)) {
        continue;
      }
      modifier = step;
      break;
    }
    if (modifier != null) {
      final String action = this.warnOnly ? "Warning: NOT d" : "D";
      final String because = this.warnOnly ? "even if" : "because";
      final boolean shouldDelay = !this.warnOnly;
      final Object[] logArgs = {
        action,
        newInvocation.describe(),
        newInvocation.getStart(),
        consumed.getStart(),
        because,
        modifier.getName(),
        modifier.event.getStart()
      };
      // Only reached with a matching step; without warnOnly the strategy declines here, with it
      // the constructor is still added.
      if (shouldDelay) {
        return null;
      }
    }

    /* Obtain the constructor being called */
    final Executable executable;
    // A constructor that cannot be resolved through the class loader makes the strategy decline
    // instead of failing.
    try {
      executable = newInvocation.method.resolve(this.classLoader);
    } catch (ReflectionException e) {
      e.getMessage();
      return null;
    }
    // The constructor must be found for packageName in the class index, and its declaring class must
    // be supported. Otherwise the strategy does not apply.
    if (ReflectionUtils.findExecutable(this.classInfoIndex, executable, this.packageName) == null) {
      return null;
    }
    final Class<?> declaringClass = executable.getDeclaringClass();
    // Classes that ReflectionUtils2 reports as unsupported are rejected even when the constructor
    // itself was found.
    if (ReflectionUtils2.isUnsupportedClass(declaringClass)) {
      return null;
    }

    final GraphEditor editor = inputFlow.edit();
    // The step is added with no parent node, and the new step is returned as the resolved node.
    return editor.invocationStep(newInvocation, null);
  }
}
