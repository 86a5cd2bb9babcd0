/*
 * Merges one extracted test method into an existing test source and returns the line patch that
 * produces the merged file. generatePatch parses the original test and adds the requested imports.
 * It then finds or creates the target test class and prepares the extracted method against the
 * test file's imports. The method is inserted unless a matching one already exists, and JUnit rule
 * fields and class annotations are added. Every edit to the test file is recorded in one
 * ASTRewrite, and SourceRewriter applies, formats and diffs them together at the end. parser,
 * rewriter and methodNameResolver are used without checks, so they must be set before
 * generatePatch runs.
 */
package com.zalviren.combiner.combination;

import com.zalviren.combiner.inlining.VariableInliner;
import com.zalviren.combiner.ordering.MethodNameResolver;
import com.zalviren.combiner.rewrite.DateAssertionBuilder;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.combiner.rewrite.NameSimplifier;
import com.zalviren.combiner.rewrite.RewriteUtils;
import com.zalviren.combiner.rewrite.SourceRewriter;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;
import com.github.difflib.patch.Patch;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestCombiner {

  private JavaParser parser;
  private SourceRewriter rewriter;
  private MethodNameResolver methodNameResolver;

  /**
   * Forwarded to RewriteUtils.insertTestMethod together with the method name resolved from the cut
   * expression.
   */
  private boolean preserveOrder;
  /**
   * When true, the extracted method's variables go through VariableInliner before it is formatted
   * and inserted.
   */
  private boolean markGenerated;

  /**
   * Builds an import node from a dotted string. A trailing ".*" marks the import as on demand and
   * is stripped, so "org.junit.*" becomes an on-demand import of org.junit.
   */
  private static ImportDeclaration createImport(AST ast, String importName, boolean isStatic) {
    ImportDeclaration importDecl = ast.newImportDeclaration();
    importDecl.setStatic(isStatic);
    importDecl.setOnDemand(importName.endsWith(".*"));
    String name = importName.replace(".*", "");
    Name importedName = DateAssertionBuilder.qualifiedNameOf(ast, name);
    importDecl.setName(importedName);
    return importDecl;
  }

  /**
   * Copies each import of from, then each extra import, into target's own import list as fresh
   * subtrees of target's AST, because a node belongs to a single AST. Duplicates are not filtered.
   */
  private static void copyImports(CompilationUnit target, CompilationUnit from, List<ImportDeclaration> fromImports) {
    List<ImportDeclaration> cutImports = from.imports();
    AST ast = target.getAST();
    List<ImportDeclaration> targetImports = target.imports();
    for (ImportDeclaration cutImport : cutImports) {
      targetImports.add((ImportDeclaration) ASTNode.copySubtree(ast, cutImport));
    }
    for (ImportDeclaration anImport : fromImports) {
      targetImports.add(
          (ImportDeclaration) ASTNode.copySubtree(target.getAST(), anImport));
    }
  }

  /**
   * Gives the unit that owns testNode the imports of cut plus the extra imports, then lets
   * NameSimplifier record its changes in targetRewrite. The imports go into the tree directly, not
   * through the rewrite.
   */
  private static void addImportsToRoot(ASTRewrite targetRewrite, ASTNode testNode, CompilationUnit cut, List<ImportDeclaration> fromImports) {
    CompilationUnit testUnit = (CompilationUnit) testNode.getRoot();
    copyImports(testUnit, cut, fromImports);
    NameSimplifier.simplify(targetRewrite, testUnit);
  }

  // Add imports and rewrite annotations.
  private void addAnnotations(ASTRewrite rewrite, CompilationUnit targetRoot, TypeDeclaration targetClass, List<String> annotationsToCombine, List<ImportDeclaration> imports) {
    // Type names of the annotations already on the target class. The set is taken once before the
    // loop, so it holds only the class's original annotations, not ones inserted below.
    Map<String, Annotation> testAnnotations =
      RewriteUtils.indexByTypeName(RewriteUtils.annotationsOf(targetClass));
    Set<String> targetNames = testAnnotations.keySet();

    TextEditGroup importGroup = new TextEditGroup("annotations");
    AST targetAST = targetClass.getAST();
    ListRewrite annotations = rewrite.getListRewrite(targetClass, TypeDeclaration.MODIFIERS2_PROPERTY);
    for (String annotationSample : annotationsToCombine) {
      StringBuilder rewrittenAnnotation = new StringBuilder();
      rewrittenAnnotation.append(annotationSample);
      // An annotation alone does not parse as a compilation unit, so a dummy class is appended:
      // "@RunWith(X.class)" becomes "@RunWith(X.class)class A {}".
      rewrittenAnnotation.append("class A {}");
      CompilationUnit annotationUnit =
          parser.parse(ASTParser.K_COMPILATION_UNIT, rewrittenAnnotation.toString(), CompilationUnit.class);
      ASTRewrite annotationRewrite = ASTRewrite.create(annotationUnit.getAST());
      // The dummy unit receives the test file's imports and the extra imports, so NameSimplifier
      // works against the same imports the test file will have.
      addImportsToRoot(annotationRewrite, annotationUnit, targetRoot, imports);
      String rewrittenSource = rewriter.rewriteSource(annotationRewrite, rewrittenAnnotation.toString());

      // The text is parsed again because the rewrite changed only text. The annotation is then
      // read as the first modifier of the dummy class, which is the annotation written in front of
      // it.
      annotationUnit =
          parser.parse(ASTParser.K_COMPILATION_UNIT, rewrittenSource, CompilationUnit.class);
      TypeDeclaration annotatedClass = (TypeDeclaration) annotationUnit.types().get(0);
      Annotation annotation = (Annotation) annotatedClass.modifiers().get(0);
      String annotationName = annotation.getTypeName().getFullyQualifiedName();
      // Skipped when an annotation with the same type name is already on the class. Otherwise it
      // is copied into the target AST and placed first among the class's modifiers.
      if (!targetNames.contains(annotationName)) {
        annotations.insertFirst(ASTNode.copySubtree(targetAST, annotation), importGroup);
      }
    }
  }

  // Parses the source as class body declarations and returns one of its methods.
  private MethodDeclaration parseFirstMethod(String source) {
    TypeDeclaration body = parser.parse(ASTParser.K_CLASS_BODY_DECLARATIONS, source, TypeDeclaration.class);
    // Throws NoSuchElementException if the source declares no method.
    return Arrays.stream(body.getMethods()).findAny().get();
  }

  /**
   * cutPackage is compared with the package-qualified name of each type in the test file. When
   * none matches, it is split into a package and a class name for a new class. imports and
   * staticImports hold import strings.
   */
  private Patch generatePatch(String cutPackage, String cutExpression, String extractedMethod, List imports, List
                              staticImports, List<String> annotationsToCombine, String originalTest) {
    CompilationUnit cu = parser.parse(ASTParser.K_COMPILATION_UNIT, originalTest, CompilationUnit.class);

    ASTRewrite rewrite = ASTRewrite.create(cu.getAST());

    AST cuAst = cu.getAST();

    // Plain imports come before static ones, and each string becomes a new node in the test file's
    // AST.
    List<ImportDeclaration> newImports = (List<ImportDeclaration>) Stream.concat(
        imports
            .stream()
            .map(i -> createImport(cuAst, (String) i, false)),
        staticImports
            .stream()
            .map(i -> createImport(cuAst, (String) i, true)))
        .collect(Collectors.toList());

    // importDecls is whatever RewriteUtils.addImports returns for the test unit. It drives the
    // renaming of references in the extracted method.
    List<ImportDeclaration> importDecls =
        RewriteUtils.addImports(rewrite, cu, newImports, new
            TextEditGroup("imports"));

    // Import nodes not in importDecls. These are copied into the extracted method's unit and into
    // each annotation unit.
    List<ImportDeclaration> newExtractedImports =
        newImports.stream()
            .filter(i -> !importDecls.contains(i))
            .collect(Collectors.toList());

    AST ast = cu.getAST();
    // Find test class or create a new one.
    TypeDeclaration testClass;
    {
      PackageDeclaration packageDeclaration = cu.getPackage();
      // A file without a package declaration uses an empty package name.
      String packageName = packageDeclaration == null
                           ? ""
                           : packageDeclaration.getName().getFullyQualifiedName();
      ListRewrite types = rewrite.getListRewrite(cu, CompilationUnit.TYPES_PROPERTY);
      // Matches a type whose package-qualified name equals cutPackage. For example, package
      // com.example with type FooTest matches "com.example.FooTest".
      TypeDeclaration existingTestClass = RewriteUtils.findType(cu, rewrite,
                                                                t -> DateAssertionBuilder.joinWithDot(packageName, t.getName().getIdentifier()).equals(cutPackage));
      if (existingTestClass != null) {
        testClass = existingTestClass;
      } else {
        // Splits cutPackage: "com.example.FooTest" yields package com.example and class FooTest,
        // while a simple "FooTest" yields a null package and class FooTest.
        Name name = DateAssertionBuilder.qualifiedNameOf(ast, cutPackage);
        SimpleName typeName;
        Name packageNamePart;
        if (name instanceof SimpleName) {
          typeName = (SimpleName) name;
          packageNamePart = null;
        } else {
          QualifiedName qname = (QualifiedName) name;
          packageNamePart = qname.getQualifier();
          typeName = qname.getName();
        }
        Map.Entry<Name, SimpleName> nameParts = new AbstractMap.SimpleImmutableEntry<>
            (packageNamePart, typeName);
        RewriteUtils.setPackage(rewrite, cu, nameParts.getKey(), new
            TextEditGroup("package"));
        // The new public class is inserted after the file's existing types through the rewrite. It
        // therefore has no methods to compare against and exists only in the rewrite, not in cu.
        TypeDeclaration type = ast.newTypeDeclaration();
        type.setName((SimpleName) ASTNode.copySubtree(ast, nameParts.getValue()));
        type.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
        types.insertLast(type, new TextEditGroup("classes"));
        testClass = type;
      }
    }

    // Add test method.
    MethodDeclaration extractedMethodDeclaration = parseFirstMethod(extractedMethod);
    // A separate rewrite is needed because the method was parsed into its own AST, not into the
    // test file's.
    ASTRewrite methodRewrite = ASTRewrite.create(extractedMethodDeclaration
                                                     .getAST());

    // Adjust names according to import declarations.
    RewriteUtils.renameReferences(importDecls, methodRewrite, extractedMethodDeclaration);

    // The method's unit gets the test file's imports and the extra ones before matching and
    // formatting.
    addImportsToRoot(methodRewrite, extractedMethodDeclaration, cu,
                     newExtractedImports);

    // Don't add a new method if a matching one already exists in the test class.
    Optional<MethodDeclaration> matchingMethod = TestCaseCombiner.findMatchingMethod(rewrite, extractedMethodDeclaration, Arrays.asList
        (testClass.getMethods()));
    if (!matchingMethod.isPresent()) {
      // The name is passed through uniquifyMethodName against the class's current methods, and
      // variables are optionally inlined. Both edits go into methodRewrite, which is applied to
      // the extracted text and parsed again, so the inserted node matches the formatted source.
      RewriteUtils.uniquifyMethodName(methodRewrite, new
          TextEditGroup("renameTestMethod"), extractedMethodDeclaration, Arrays.asList(testClass.getMethods()));
      if (markGenerated) {
        VariableInliner.inlineVariables(methodRewrite, extractedMethodDeclaration);
      }

      String formattedMethod = rewriter.rewriteSource(methodRewrite, extractedMethod);
      MethodDeclaration formattedMethodDeclaration =
          parseFirstMethod(formattedMethod);
      // The inserted method is the re-parsed node together with its text. A copy of the method
      // list is passed along with preserveOrder and the name methodNameResolver derives from
      // cutExpression.
      RewriteUtils.insertTestMethod(
          rewrite,
          new TextEditGroup("methods"),
          testClass,
          new ArrayList<>(Arrays.asList(testClass.getMethods())),
          formattedMethodDeclaration,
          formattedMethod,
          preserveOrder,
          methodNameResolver.resolve(cutExpression));
    }

    // Add fields.
    ListRewrite fieldsRewrite = rewrite.getListRewrite(testClass, TypeDeclaration
        .BODY_DECLARATIONS_PROPERTY);
    TextEditGroup fieldsGroup = new TextEditGroup("fields");
    // A rule field is added only when its exact import string was requested and no field of that
    // name exists. Both rules are inserted first, so when both apply the Timeout rule ends up
    // above the ExpectedException rule.
    if (imports.contains("org.junit.rules.ExpectedException") && !RewriteUtils.hasField(testClass, rewrite, "thrown")) {
      String field = "@Rule public final ExpectedException thrown = ExpectedException.none();\n";
      fieldsRewrite.insertFirst(rewrite.createStringPlaceholder(field, ASTNode.FIELD_DECLARATION), fieldsGroup);
    }
    if (imports.contains("org.junit.rules.Timeout") && !RewriteUtils.hasField(testClass, rewrite, "globalTimeout")) {
      String field = "@Rule public final Timeout globalTimeout = new Timeout(10000);\n";
      fieldsRewrite.insertFirst(rewrite.createStringPlaceholder(field, ASTNode.FIELD_DECLARATION), fieldsGroup);
    }

    // Add test class annotations.
    addAnnotations(rewrite, cu, testClass, annotationsToCombine, newExtractedImports);

    // The patch is computed against originalTest, so the imports, package, class, method, fields
    // and annotations recorded in rewrite all appear in one diff.
    return rewriter.getPatch(rewrite, originalTest);
  }

}
