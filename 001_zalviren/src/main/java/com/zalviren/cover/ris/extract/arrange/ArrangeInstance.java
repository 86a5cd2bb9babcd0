package com.zalviren.cover.ris.extract.arrange;

import com.zalviren.cover.ris.arrange.ArrangeBase;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.SpringMode;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.TypeTerms;

/**
 * In Spring mode, the instance under test is the recorded bean it was called on: the act's receiver
 * becomes that bean's reference, and each of its recorded dependencies a bean of the context, mocked
 * by its bean name where the mockability rules allow it.
 */
public class ArrangeInstance extends ArrangeBase {
  private final ExpressionPredicate mockable;
  private final ExtractionOptions options;

  public ArrangeInstance(ExpressionPredicate mockable, ExtractionOptions options) {
    this.mockable = mockable;
    this.options = options;
  }

  @Override
  public final void execute(TestDocument document) {
    Call act = document.inputFlow.findCall(document.target);
    if (options.springMode == SpringMode.NONE || act == null || document.target.isStatic()
        || !document.model.hasBeanAttributes(document.target.target)) {
      return;
    }
    GraphEditor editor = document.inputFlow.edit();
    Bean instance = document.model.beanAttributesOf(document.target.target);
    Node2[] dependencies = new Node2[instance.dependencies.length];
    for (int i = 0; i < dependencies.length; i++) {
      Tag tag = instance.dependencies[i];
      Bean bean = document.model.beanAttributesOf(tag);
      if (bean == null) {
        continue; // resolved by its tag, as any recorded value
      }
      dependencies[i] =
          mockable.test(TypeTerms.eraseClassType(document.model.classOf(tag)), false)
              ? editor.mockBeanNamed(tag, bean.typeName, bean.name)
              : editor.attributeStep(bean);
    }
    act.target = editor.attributeStep(instance, dependencies);
  }
}
