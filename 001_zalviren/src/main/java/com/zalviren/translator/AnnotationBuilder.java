/*
 * Turns Annotation2 values into JDT annotation nodes on a given AST, choosing the marker,
 * single-member or normal form from the parameters. Type names come from resolveClass, which
 * prefers the kind's own class name and falls back to the TestFramework lookup. The
 * RUN_WITH_SPRINGRUNNER kind is special: its value is replaced by the framework's support class,
 * and no node is produced when the framework has none. Member values are rendered through the
 * TypeNameBuilder held in expressionBuilder.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.testframework.TestFramework;

import java.util.Map;
import java.util.Optional;

public final class AnnotationBuilder {
  public final TypeNameBuilder expressionBuilder;
  private final TestFramework classResolver;

  public AnnotationBuilder(TypeNameBuilder nameBuilder, TestFramework classResolver) {
    this.expressionBuilder = nameBuilder;
    this.classResolver = classResolver;
  }

  public final Settings getSettings() {
    return classResolver.getFrameworkType();
  }

  public final Optional<ASTNode> toAnnotation(Annotation2 annotation,
                                              AST ast) {
    if (annotation.getKind() == SpringTestAnnotation.RUN_WITH_SPRINGRUNNER) {
        // The annotation's own parameters are dropped here, and an empty support annotation yields
        // Optional.empty rather than an error.
        return classResolver.getSupportAnnotation().map(supportClass -> toSingleMemberAnnotation(ast,
            new Annotation2(
                annotation.getKind(),
                new AnnotationValue.ClassValue(supportClass))));
    }
    Map<String, AnnotationValue> params = annotation.getParams();
    if (params != null && !params.isEmpty()) {
      // A lone `value` parameter is written in the single member annotation form.
      if (params.size() == 1 && params.containsKey("value")) {
        return Optional.of(toSingleMemberAnnotation(ast, annotation));
      }
      // Each map entry becomes one member-value pair, in the map's iteration order.
      final AstFactory r = new AstFactory(ast, expressionBuilder, new AstNodeFactory(ast));
      final NormalAnnotation ann =
          r.createAnnotation(resolveClass(annotation.getKind()));
      annotation.getParams().forEach((name, value) -> r.addMemberValue(ann, name, value));
      return Optional.of(ann);
    } else {
      MarkerAnnotation ann = ast.newMarkerAnnotation();
      ann.setTypeName(toTypeName(annotation.getKind()));
      return Optional.of(ann);
    }
  }

  public final SingleMemberAnnotation toSingleMemberAnnotation(AST ast,
                                                               Annotation2 annotation) {
    SingleMemberAnnotation ann = ast.newSingleMemberAnnotation();
    // Only the "value" entry is read, so any other parameters are ignored in this form.
    final AnnotationValue value = annotation.getParams().get("value");
    Expression expression = expressionBuilder.annotationValue(value);
    ann.setTypeName(toTypeName(annotation.getKind()));
    ann.setValue(expression);
    return ann;
  }

  public final Name toTypeName(SpringTestAnnotation kind) {
    return expressionBuilder.qualifiedTypeName(resolveClass(kind));
  }

  /**
   * When the kind carries no class name and the framework cannot supply one, this throws
   * AssertionError rather than returning a placeholder.
   */
  private ClassName resolveClass(SpringTestAnnotation kind) {
    return kind.getClassName().orElseGet(() -> classResolver
        .findAnnotation(kind)
        .orElseThrow(() -> new AssertionError("Annotation " + kind.toString() + " not supported")));
  }
}
