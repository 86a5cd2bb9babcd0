/*
 * Turns one TIR test case into JDT declarations and works on a deep copy of the input's TIR.
 * convert first pulls out the first AssertThrows step, keeping its type as the expected exception,
 * and the first AssertDoesNotThrow step. It then reorders and inlines steps, and, when sandboxed,
 * gathers imports through an ImportCollector. A JdtTestWriter then visits every remaining step.
 * The import, package and type getters read from that writer, so they depend on convert having run
 * once.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.testframework.TestFramework;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.Tir;
import com.zalviren.tir.quality.RemoteAiTestQuality;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Converter from TIR to Java (using JDT).
 */
public class JavaConverter implements TestCase {
  private final TestNames context;
  private final TestClassGenerator.TestOptions settings;
  private TestFramework resolver;
  private final com.zalviren.tir.TestCase testCase;
  private MethodGroup methodGroup;
  private JdtTestWriter writer;

  /**
   * Removes at most one step, the first AssertDoesNotThrow found, and reports whether it found one
   * so convert can pass that flag to the writer.
   */
  private static boolean removeAssertDoesNotThrow(Tir tir) {
    for (Step step : tir.getStepList()) {
      if (step instanceof AssertDoesNotThrow) {
        tir.getStepList().getSteps().remove(step);
        return true;
      }
    }
    return false;
  }

  static {
    LogSupport.getLogger(JavaConverter.class);
  }

  public JavaConverter(
      com.zalviren.tir.TestCase tc,
      TestNames context,
      TestClassGenerator.TestOptions settings,
      MethodGroup methodGroup) {
    // We may modify this TIR to match AST rules (drop first didn't throw).
    com.zalviren.tir.Tir tirCopy = tc.tir.deepCopy();
    // The copied TIR is what convert later edits in place, so removals and reorderings never reach
    // the caller's TestCase.
    this.testCase = new com.zalviren.tir.TestCase(tirCopy, tc.qualityRating);
    // Skeleton TIRs get their own copy of the settings; all others share the instance passed in.
    this.settings = testCase.tir.isSkeleton() ? settings.copy() : settings;
    this.context = context;
    // The framework picked here supplies test annotations, required classes and annotation lookups
    // for the rest of convert.
    this.resolver = TestFramework.create(settings.junitVersion, settings.mockMode);
    this.methodGroup = methodGroup;
  }

  public TestCase convert(CompilationUnit unit, ASTRewrite ast) {
    // writer is only assigned at the end of convert, so a second call on the same instance fails
    // here.
    if (writer != null) {
      throw new RuntimeException(
          "JavaConverter instances are one-shot; allocate another to convert another test case");
    } else if (testCase.qualityRating != null
        && testCase.qualityRating instanceof RemoteAiTestQuality) {
      // A remote-AI quality rating skips every rewrite and the writer and returns just a wrapper
      // around the TIR.
      return new CompilationUnitWrapper(testCase.getTir());
    }
    Tir tir = testCase.tir;
    // Only the first AssertThrows is taken; any later ones stay in the step list and are visited
    // like other steps.
    final Optional<Step> assertThrowOpt =
        tir.getStepList().getSteps()
            .stream()
            .filter(step -> step instanceof AssertThrows)
            .findFirst();
    final TypeDescriptor2 expectedException;
    if (assertThrowOpt.isPresent()) {
      tir.getStepList().getSteps().remove(assertThrowOpt.get());
      expectedException = assertThrowOpt.get().getType();
    } else {
      expectedException = null;
    }
    // Both assertion removals happen before any reordering, so the reorderers and optimizer never
    // see those steps.
    final boolean throwsNone = removeAssertDoesNotThrow(testCase.tir);
    StatementReorderer reorderer = new StatementReorderer();
    reorderer.reorderStatements(testCase.tir);
    ArrayFillOptimizer optimizer = new ArrayFillOptimizer();
    optimizer.inlineArrayFills(testCase.tir);
    // The extra step reordering runs only when the input generator's expanded flag is set.
    if (settings.inputGenerator.expanded) {
      new StepReorderer().reorderSteps(testCase.tir);
    }
    // The planner is built after every removal and reorder, so it reflects the final step list.
    SectionPlanner names = SectionPlanner.build(testCase.tir);

    // Add imports.
    List<Class<?>> methodThrows =
        OverloadKey.collectThrownTypes(testCase.tir.getStepList().getSteps());

    // Imports are gathered only in sandboxed mode; otherwise null goes to the writer. useOracle
    // fills the hasTimeout slot, so when true the JUnit Rule and Timeout types are added.
    ImportCollector imports =
        settings.sandboxed
            ? new ImportCollector(
                settings.useOracle, names, settings.inputGenerator, testCase.tir.getTypeFactory())
            : null;
    if (imports != null) {
      imports.addQualifiedTypes(resolver.getTestAnnotations().map(ClassName::getQualifiedClassName));
      for (Step s : testCase.tir.getStepList()) {
        s.accept(imports);
      }
      if (expectedException != null) {
        // Adds whatever classes the framework says the expected-exception check needs.
        imports.addQualifiedTypes(resolver.getRequiredClasses(expectedException));
      }
      imports.addClasses(methodThrows);
      // Each declared field contributes its type and the class of each of its annotations.
      for (FieldDeclaration2 fld : testCase.tir.getDeclarations()) {
        imports.addValue(fld.getType());
        for (Annotation2 a : fld.getAnnotations()) {
          imports.addQualifiedType(
              resolveAnnotationClass(a.getKind()).getQualifiedClassName());
        }
      }
      for (Annotation2 a : testCase.tir.getClassAnnotations()) {
        imports.addQualifiedType(
            resolveAnnotationClass(a.getKind())
                .getQualifiedClassName());
        // Class-valued annotation parameters need their classes imported too.
        for (ClassName className : collectReferencedClasses(a)) {
          imports.addQualifiedType(className.getQualifiedClassName());
        }
        // Add SpringRunner if required.
        if (a.getKind().equals(SpringTestAnnotation.RUN_WITH_SPRINGRUNNER)) {
          // A SpringRunner run-with annotation also pulls in the framework's support annotation,
          // if it has one.
          resolver.getSupportAnnotation().ifPresent(cn -> imports.addQualifiedType(cn.getQualifiedClassName()));
        }
      }
      // When shouldEmitTest holds, the DISABLED annotation's class is imported.
      if (JdtTestWriter.shouldEmitTest(testCase.tir, settings)) {
        imports.addQualifiedType(
            resolveAnnotationClass(SpringTestAnnotation.DISABLED)
                .getQualifiedClassName());
      }
    }
    writer =
        new JdtTestWriter(
            testCase,
            unit,
            ast,
            context,
            settings,
            expectedException,
            throwsNone,
            names,
            imports,
            methodThrows,
            methodGroup);
    // The writer visits steps in the order left by the reorderers, and finish runs only after the
    // last step.
    for (Step s : testCase.tir.getStepList()) {
      s.accept(writer);
    }
    writer.finish();
    return this;
  }

  /**
   * Collects class names across all parameters; an annotation without parameters yields an empty
   * list.
   */
  private static List<ClassName> collectReferencedClasses(Annotation2 annotation) {
    List<ClassName> classes = new ArrayList<>();
    for (Map.Entry<String, AnnotationValue> entry : annotation.getParams().entrySet()) {
      classes.addAll(entry.getValue().getClassNames());
    }
    return classes;
  }

  /**
   * Uses the annotation's own class name if present, otherwise asks the framework, and raises
   * AssertionError naming the annotation when neither knows it.
   */
  private ClassName resolveAnnotationClass(SpringTestAnnotation annotation) {
    return annotation
      .getClassName()
      .orElseGet(
          () ->
              resolver
                  .findAnnotation(annotation)
                  .orElseThrow(
                      () ->
                          new AssertionError(
                              "Annotation " + annotation.toString() + " not supported")));
  }

  public final String getTestName() {
    return context.className;
  }

  @Override
  public final List<ImportDeclaration> getImports() {
    return writer.getImports();
  }

  @Override
  public final PackageDeclaration getPackage() {
    return writer.getPackage();
  }

  @Override
  public final TypeDeclaration getType() {
    return writer.getType();
  }

  private static BaseMessage passThrough(BaseMessage message) {
    return message;
  }
}
