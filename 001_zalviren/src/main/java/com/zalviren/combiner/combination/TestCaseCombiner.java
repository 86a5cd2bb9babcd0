/*
 * Merges generated test classes into one existing test source and renders the result. The source
 * is parsed once, and every change is recorded in a single ASTRewrite rather than applied to the
 * tree, so later steps read pending state through getRewrittenList. Each combine call adds the
 * test's imports, reconciles the package and then takes one of two paths. If a type with the same
 * name exists, it merges or inserts methods, copies fields, merges class annotations and drops
 * imports left unused. Otherwise it appends the whole type. getSource renders all edits, so it
 * gives the full result only after the combine calls.
 */
package com.zalviren.combiner.combination;

import com.zalviren.combiner.ordering.MethodNameResolver;
import com.zalviren.combiner.ordering.PositionFinder;
import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.combiner.i18n.BundleFactory;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.combiner.rewrite.RewriteUtils;
import com.zalviren.combiner.rewrite.SourceRewriter;
import com.zalviren.combiner.rewrite.StatementMatcher;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class TestCaseCombiner {

  /**
   * Supplies the controller, classes and suite annotation types used when merging class-level
   * annotations in combine.
   */
  private static ScanStrategy strategy = ScanStrategy.INSTANCE;

  private final CompilationUnit unit;

  /**
   * Bound to the unit's AST; nodes taken from other trees are copied in with ASTNode.copySubtree
   * before insertion.
   */
  private final ASTRewrite rewriter;

  private final String sourceName;

  /**
   * Descriptors such as "com.a.FooTest.testX:()V" for each method added or merged, appended in the
   * order combine produced them.
   */
  private final List<String> methodSignatures;

  private final SourceRewriter writer;

  /**
   * When false, findMatchingMethod is skipped and every incoming method is inserted under a name
   * made unique.
   */
  private final boolean mergeMethods;

  /**
   * Maps the name of the method under test to the PositionFinder that decides where new test
   * methods go.
   */
  private MethodNameResolver<MethodDeclaration> targets;

  private static final ResourceBundle messages = BundleFactory.getBundle();

  /**
   * Creates a test case combiner.
   *
   * The combiner is initialized with the source code of a test class.
   *
   * @param source test class source
   * @param parser eclipse jdt parser
   * @param registry register of methods
   * @param srcWriter formatter for the combined AST
   */
  TestCaseCombiner(final String source,
                   final JavaParser parser,
                   final MethodNameResolver<MethodDeclaration> registry,
                   final SourceRewriter srcWriter,
                   final boolean mergeEnabled) {
    // Parsed at the JLS8 language level; the string is expected to be the complete text of a
    // compilation unit.
    this.unit = parser.parse(AST.JLS8, source, CompilationUnit.class);
    this.rewriter = ASTRewrite.create(this.unit.getAST());
    // The same text that was parsed is kept and later passed to rewriteAndFormat.
    this.sourceName = source;
    this.methodSignatures = new ArrayList<>();
    this.targets = registry;
    this.writer = srcWriter;
    this.mergeMethods = mergeEnabled;
  }

  /**
   * For package com.a, class FooTest and method testX this gives "com.a.FooTest.testX:()V"; with a
   * null package it is "FooTest.testX:()V". The ":()V" suffix is appended whatever the method's
   * real parameters and return type are.
   */
  private static String methodDescriptor(@Nullable PackageDeclaration pkg,
                                         TypeDeclaration clazz,
                                         MethodDeclaration method) {

    StringBuilder descriptor = new StringBuilder();

    if (pkg != null) {
      descriptor.append(pkg.getName().getFullyQualifiedName()).append(".");
    }
    descriptor.append(clazz.getName().getIdentifier()).append(".")
      .append(method.getName().getIdentifier()).append(":()V");

    return descriptor.toString();
  }

  /**
   * Only an exact single-type import counts; for an on-demand import JDT gives the package name,
   * so "com.a.*" does not match "com.a.B".
   */
  private static boolean hasImport(String unpackagedName,
                                   List<ImportDeclaration> imports) {
    return imports.stream()
      .anyMatch(imp -> imp.getName().getFullyQualifiedName()
        .equals(unpackagedName));
  }

  /**
   * If "org.x.Suite" is imported exactly, this returns "Suite"; otherwise it returns
   * "org.x.Suite", the form the annotation must take in this file.
   */
  private static String simplifyClassName(ClassName className,
                                          List<ImportDeclaration> imports) {
    if (hasImport(className.getQualifiedClassName(), imports)) {
      return className.getClassName();
    }
    return className.getQualifiedClassName();
  }

  /**
   * Returns the first pair whose member name equals name, or empty when there is none.
   */
  private static Optional<MemberValuePair> findPair(String name,
    List<MemberValuePair> values) {
    return values.stream()
      .filter(memberValuePair ->
        memberValuePair.getName().getIdentifier()
        .equals(name))
      .findFirst();
  }

  /**
   * Accepts the type name as written in either simple or fully qualified form; any other partly
   * qualified spelling does not match.
   */
  private static boolean matchesAnnotation(Annotation target,
    ClassName annotation) {
    String annotationName = target.getTypeName().getFullyQualifiedName();
    if (!annotationName.equals(annotation.getClassName())
      && !annotationName.equals(annotation.getQualifiedClassName())) {
      return false;
    }
    return true;
  }

  /**
   * Adds the source annotation's values for member name to the target, through the rewriter,
   * without duplicating class literals that are already there.
   */
  private static void mergeAnnotationValues(String name, Annotation source,
    Annotation target, CompilationUnit unit, ASTRewrite rewriter) {
    // Only a NormalAnnotation can hold named pairs, so a marker or single-member target raises
    // CombinationException with name, source and target in the message.
    if (target.isSingleMemberAnnotation() || target.isMarkerAnnotation()) {
      throw new CombinationException(MessageFormat.format(
        messages.getString("ast_combination_annotation_incompatible"),
        name, source, target));
    }
    Optional<MemberValuePair> sourceAnnotation =
      findPair(name, ((NormalAnnotation) source).values());
    // The source has no such member, so there is nothing to add.
    if (!sourceAnnotation.isPresent()) {
      return;
    }
    // Read from the rewrite so that pairs already inserted into the target by earlier edits are
    // found.
    List<MemberValuePair> values =
      (rewriter.getListRewrite(target, NormalAnnotation.VALUES_PROPERTY))
      .getRewrittenList();
    // The existing value is cast to ArrayInitializer.
    Optional<ArrayInitializer> arr = findPair(name, values)
      .map(MemberValuePair::getValue)
      .map(ArrayInitializer.class::cast);
    // The target lacks the member entirely, so the whole source pair is copied in; copySubtree is
    // required because a node cannot have two parents.
    if (!arr.isPresent()) {
      AST ast = unit.getAST();
      ListRewrite insert =
        rewriter.getListRewrite(target, NormalAnnotation.VALUES_PROPERTY);
      insert.insertLast(ASTNode.copySubtree(ast, sourceAnnotation.get()), null);
      return;
    }
    ArrayInitializer sourceValues =
      (ArrayInitializer) sourceAnnotation.get().getValue();
    ArrayInitializer targetValues = arr.get();

    ListRewrite r =
      rewriter.getListRewrite(
        targetValues, ArrayInitializer.EXPRESSIONS_PROPERTY);
    // Includes pending edits made before this point, so values added earlier in the same combine
    // count as present.
    List<Expression> targetExpressions = r.getRewrittenList();
    for (Expression expression : (List<Expression>) sourceValues.expressions()) {
      // Two values count as equal only when both are class literals of simple types with the same
      // name. With target {A.class} and source {A.class, B.class}, only B.class is appended. Any
      // other kind of expression never matches and is always appended.
      if (!targetExpressions.stream().anyMatch(t -> {
        if (expression instanceof TypeLiteral
          && t instanceof TypeLiteral) {
          TypeLiteral sourceLit = (TypeLiteral) expression;
          TypeLiteral targetLit = (TypeLiteral) t;
          if (sourceLit.getType().isSimpleType()
            && targetLit.getType().isSimpleType()) {
            SimpleType st = (SimpleType) sourceLit.getType();
            SimpleType tt = (SimpleType) targetLit.getType();
            return st.getName().getFullyQualifiedName()
              .equals(tt.getName().getFullyQualifiedName());
          }
        }
        return false;
      })) {
        AST ast = unit.getAST();
        r.insertLast(ASTNode.copySubtree(ast, expression), null);
      }
    }
  }

  /**
   * Find a matching method.
   *
   * @param rewriter The source rewriter to do things with.
   * @param newMethod The method declaration to find a match for.
   * @param existingMethods The list of methods to look in for a match.
   *
   * @return Optional method declaration.
   */
  public static Optional<MethodDeclaration> findMatchingMethod(
    final ASTRewrite rewriter,
    final MethodDeclaration newMethod,
    final Collection<MethodDeclaration> existingMethods) {
    // Only methods whose body RewriteUtils.hasOnlyAssertions accepts can be merged; for anything
    // else the caller inserts the method as new.
    if (!RewriteUtils.hasOnlyAssertions(newMethod)) {
      return Optional.empty();
    }
    // Matches by identifier alone, so parameters are ignored, and the first existing
    // assertions-only method with that name wins.
    Optional<MethodDeclaration> existing =
      existingMethods
      .stream()
      .filter(m ->
        m.getName().getIdentifier().equals(newMethod.getName().getIdentifier()))
      .filter(RewriteUtils::hasOnlyAssertions).findFirst();
    // The incoming method and its match are handed to RewriteUtils.copyStatements through the
    // shared rewriter; the caller records the existing method's descriptor.
    if (existing.isPresent()) {
      RewriteUtils.copyStatements(
        rewriter,
        newMethod,
        existing.get());
    }
    return existing;
  }

  /**
   * Combines a new test case with the target.
   *
   * @param factory Test case factory.
   * @param methodName name of a method under test
   * @throws PackageMismatchException subject and source file do not have the same package name
   */
  @SuppressWarnings("ConstantConditions")
  public final void combine(TestCaseFactory factory, String methodName) {
    // The test case is built against this unit and rewriter, so its nodes and edits belong to the
    // same rewrite.
    TestCase test = factory.getTestCase(this.unit, this.rewriter);
    // The returned imports are reused below to rename references inside each incoming method or
    // class.
    List<ImportDeclaration> testImports =
      RewriteUtils.addImports(
        this.rewriter,
        this.unit,
        test.getImports(), null);
    PackageDeclaration unitPackage = this.unit.getPackage();
    PackageDeclaration testPackage = test.getPackage();
    // A unit without a package adopts the test's package. When both have packages, their names are
    // compared as strings and any difference throws, carrying the test package first. A test
    // without a package leaves the unit as it is.
    if (unitPackage == null && testPackage != null) {
      RewriteUtils.setPackage(
        this.rewriter,
        this.unit,
        testPackage.getName(),
        null);
    } else if (unitPackage != null
      && testPackage != null
      && !unitPackage.getName().toString()
      .equals(testPackage.getName().toString())) {
      String message = messages.getString("ast_combination_different_packages");
      throw new PackageMismatchException(
          message,
          testPackage.getName().getFullyQualifiedName(),
          unitPackage.getName().getFullyQualifiedName());
    }
    TypeDeclaration testClazz = test.getType();
    // Looks for a type whose simple name equals the test type's; that decides between merging and
    // appending.
    TypeDeclaration existingClazz =
      RewriteUtils.findType(
        this.unit,
        this.rewriter,
          r -> r.getName().toString().equals(testClazz.getName().toString()));
    if (existingClazz != null) {
      // Resolved once per call, so every inserted method uses the same PositionFinder.
      PositionFinder position = this.targets.resolve(methodName);
      // Descriptors are collected here and added to methodSignatures only at the end, so an
      // exception thrown during annotation merging leaves methodSignatures unchanged, though the
      // rewriter keeps its edits.
      List<String> mrgMethods = new ArrayList<>();
      for (MethodDeclaration method : testClazz.getMethods()) {
        // Re-read on each iteration so that methods inserted for earlier test methods are seen
        // when matching and making names unique.
        List<MethodDeclaration> existingMethods =
          ((List<?>) rewriter.getListRewrite(
            existingClazz,
            TypeDeclaration.BODY_DECLARATIONS_PROPERTY).getRewrittenList())
            .stream()
            .filter(MethodDeclaration.class::isInstance)
            .map(MethodDeclaration.class::cast)
            .collect(Collectors.toList());

        RewriteUtils.renameReferences(
          testImports, rewriter, method);

        Optional<MethodDeclaration> existingMethod = Optional.empty();
        if (this.mergeMethods) {
          existingMethod =
            findMatchingMethod(
            rewriter, method, existingMethods
          );
        }

        // A merged method is recorded under the existing method's name. Otherwise the name is made
        // unique against the current methods, the method is inserted at the resolved position, and
        // its possibly renamed name is recorded.
        if (existingMethod.isPresent()) {
          mrgMethods.add(methodDescriptor(testPackage, testClazz, existingMethod.get()));
        } else {
          RewriteUtils.uniquifyMethodName(
            null,
            null,
            method,
            existingMethods);
          RewriteUtils.insertTestMethod(
            rewriter,
            null,
            existingClazz,
            existingMethods,
            method,
            null,
            true,
          position);
          mrgMethods.add(methodDescriptor(testPackage, testClazz, method));
        }

      }
      // Runs after all methods are handled, so fields used by both merged and inserted methods are
      // handled in one pass.
      RewriteUtils.copyMissingFields(
        rewriter,
        existingClazz,
        testClazz);

      //merges annotations containing values from source -> target if possible
      List<ImportDeclaration> existingImports = rewriter
        .getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY)
        .getRewrittenList();
      // Read after addImports, so an annotation whose type the test imported is named in its
      // simple form.
      String controllerAnnotationName =
        simplifyClassName(strategy.controllerAnnotation(), existingImports);
      String classesAnnotationName =
        simplifyClassName(strategy.classesAnnotation(), existingImports);
      String suiteAnnotationName =
        simplifyClassName(strategy.suiteAnnotation(), existingImports);
      // Since && binds tighter than ||, this is true when the source is the classes annotation and
      // the target is either the controller or the suite annotation.
      BiPredicate<String, String> remove =
        (String source, String target) ->
          source.equals(classesAnnotationName)
            && target.equals(controllerAnnotationName)
            || source.equals(classesAnnotationName)
            && target.equals(suiteAnnotationName);
      // Same-kind pairs have their values merged: "controllers" for two controller annotations,
      // "classes" for two suite annotations. Mixed suite and controller pairs are left as they
      // are. The returned names are checked below for imports that are no longer used.
      List<Name> unified = RewriteUtils.mergeAnnotations(
        rewriter,
        existingClazz,
        testClazz,
        remove,
        ((targetAnnotation, sourceAnnotation) -> {
          if (matchesAnnotation(sourceAnnotation, strategy.controllerAnnotation())
            && matchesAnnotation(targetAnnotation, strategy.controllerAnnotation())) {
            mergeAnnotationValues(
              "controllers",
              targetAnnotation,
              sourceAnnotation,
              unit,
              rewriter);
            return;
          } else if (matchesAnnotation(sourceAnnotation, strategy.suiteAnnotation())
            && matchesAnnotation(targetAnnotation, strategy.suiteAnnotation())) {
            mergeAnnotationValues(
              "classes",
              targetAnnotation,
              sourceAnnotation,
              unit,
              rewriter);
            return;
          } else if (matchesAnnotation(sourceAnnotation, strategy.suiteAnnotation())
            && matchesAnnotation(targetAnnotation, strategy.controllerAnnotation())) {
            // no values to merge for this pair
          } else if (matchesAnnotation(sourceAnnotation, strategy.controllerAnnotation())
            && matchesAnnotation(targetAnnotation, strategy.suiteAnnotation())) {
            // no values to merge for this pair
          }
        }));

      for (Name n : unified) {
        // Only simple names can correspond to an import; qualified names are skipped.
        if (n.isSimpleName()) {
          SimpleName name = (SimpleName) n;
          List<MethodDeclaration> methods =
            ((List<?>) rewriter
              .getListRewrite(
                existingClazz,
                TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
              .getRewrittenList()).stream()
              .filter(MethodDeclaration.class::isInstance)
              .map(MethodDeclaration.class::cast)
              .collect(Collectors.toList());
          // Scans the rewritten statements of every method, so merged or inserted code counts.
          // Annotations, fields and signatures are not searched.
          boolean inUse = methods.stream().anyMatch(method -> {
            List<Statement> statements =
              rewriter
                .getListRewrite(method.getBody(),
                  Block.STATEMENTS_PROPERTY)
                .getRewrittenList();
            return statements.stream()
              .anyMatch(stmt ->
                StatementMatcher.referencesName(
                  name.getIdentifier(), stmt));
          });
          if (!inUse) {
            // Each import name is treated as a QualifiedName, and its last segment is compared
            // with the unused name; findAny removes at most one import.
            Optional<ImportDeclaration>
              decl = ((List<ImportDeclaration>) rewriter
                .getListRewrite(
                  unit,
                  CompilationUnit.IMPORTS_PROPERTY)
                .getRewrittenList()).stream()
                .filter(imp ->
                  ((QualifiedName) imp.getName())
                    .getName().getIdentifier()
                    .equals(name.getIdentifier()))
                .findAny();
            decl.ifPresent(decl1 ->
              rewriter.getListRewrite(
                unit,
                CompilationUnit.IMPORTS_PROPERTY)
                .remove(decl1, null));
          }
        }
      }

      // Reached only if annotation merging and import cleanup finished without throwing.
      this.methodSignatures.addAll(mrgMethods);
    } else {
      // No same-named type exists, so the whole test type is appended first and then its
      // references are renamed using the imports added above.
      this.rewriter.getListRewrite(
        this.unit, CompilationUnit.TYPES_PROPERTY).insertLast(testClazz, null);
      RewriteUtils.renameReferences(
        testImports,
        this.rewriter,
        testClazz);
      // Every method of the appended type is recorded as it is, without merging or renaming.
      for (MethodDeclaration method : testClazz.getMethods()) {
        this.methodSignatures
          .add(methodDescriptor(testPackage, testClazz, method));
      }
    }
  }

  /**
   * Get compilation unit source code.
   */
  @Deprecated
  public final String getSource() {
    // Applies all recorded edits to the kept source text and formats it with "\n" as the line
    // separator.
    return this.writer.rewriteAndFormat(
      this.rewriter,
      this.sourceName,
      "\n");
  }
}
