package com.zalviren.cover.ris.extract.strategy;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.ris.arrange.ArrangeStep;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.tir.stacktrace.ExpressionPredicate;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The selector ArrangeAction arranges the flow with: a recorded value that stands for itself
 * becomes its literal, class or array node; an object goes to the selectors in turn (its recorded
 * constructor, a reflection factory, the call that returned it), and the
 * first node found gets the calls made on the object before its use (ChainStrategy).
 */
public class ExtractionStrategy implements InvocationSelector {

  private final List<InvocationSelector> selectors;

  private final TestDocument document;

  private final ClassLoader classLoader;

  private final String packageName;

  public ExtractionStrategy(
      TestDocument document,
      ClassLoader classLoader,
      ExpressionPredicate pool,
      ExtractionOptions options) {
    this.document = document;
    this.classLoader = classLoader;
    this.packageName = ClassNames.getPackageName(document.target.method.className);
    this.selectors =
        Arrays.asList(
            new DirectCallStrategy(
                document.model, classLoader, document.classInfoIndex, packageName, false),
            new ReflectionFactorySelector(document.model, classLoader),
            new ChainSelector(document, pool, classLoader, false));
  }

  @Nullable
  @Override
  public final Node2 resolve(Tag value, ArrangeStep use, StepGraph graph) {
    GraphEditor editor = graph.edit();
    if (value instanceof ObjectValue) {
      return editor.constantStep(((ObjectValue) value).value);
    } else if (value instanceof ClassValue) {
      return editor.fieldValueStep((ClassValue) value);
    } else if (value instanceof ArrayValue) {
      return editor.constructorStep((ArrayValue) value);
    }
    for (InvocationSelector selector : selectors) {
      Node2 node = selector.resolve(value, use, graph);
      if (node != null) {
        Node2 chained =
            new ChainStrategy(document.model, classLoader, document.classInfoIndex, packageName, node)
                .resolve(value, use, graph);
        return chained != null ? chained : node;
      }
    }
    return null;
  }
}
