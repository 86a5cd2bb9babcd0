/*
 * Turns one test case's TIR into the JDT nodes of a test class: a package declaration, a type
 * declaration holding a single test method, and an import list. The constructor builds the class
 * shell with its annotations, fields, Javadoc and dependency-injection nodes. The visit overloads
 * are then called on the steps, and each turns its step into an expression or statement through
 * the shared ArrangeActAssertWriter, reading the expressions of operand steps from it. Assertion
 * names go into a static-import map shared with TypeNameBuilder, and helper templates are merged
 * into the class at most once each. finish() must run after the last visit, because only it builds
 * the sorted import list that getImports returns.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.MissingObserverMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.RequestedSkeletonTestsOnlyMessage;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Assignment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BooleanLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CharacterLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.InfixExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.InstanceofExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Javadoc;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NullLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NumberLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TagElement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.EnumValue;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.ThisTerm;
import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.injection.FieldInjectionStrategy;
import com.zalviren.injection.InjectionStrategy;
import com.zalviren.injection.NamedFieldInjectionStrategy;
import com.zalviren.injection.PlainInjectionStrategy;
import com.zalviren.injection.SpringInjectionStrategy;
import com.zalviren.mockito.stubbing.MockitoStatementBuilder;
import com.zalviren.testframework.JUnitJupiter5Framework;
import com.zalviren.testframework.TestFramework;
import com.zalviren.util.TypeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

/**
 * {@link TirVisitor} that builds the JDT AST (Abstract Syntax Tree) of a test class
 * from the content of a TIR.
 */
public class JdtTestWriter extends StepVisitor {
  /**
   * Passed to the statement writer and to three of the injection strategies, and asked by
   * visit(MockClassTerm) for a unique variable name, so these parts draw generated names from the
   * same instance.
   */
  private final Streams nameGenerator;
  /**
   * Converts Annotation2 values into JDT annotation nodes; used for the disabled marker, for field
   * and class annotations, and by the injection strategy when it creates type-level nodes.
   */
  private final AnnotationBuilder annotationFactory;
  /**
   * Supplies the Javadoc phrases looked up under default_constructor, method_under_test and
   * methods_under_test in addJavadoc.
   */
  private final ResourceBundle messages;
  /**
   * Owner of every node added to the class; nodes parsed or built elsewhere, such as template
   * methods, are brought in through ASTNode.copySubtree, because JDT rejects nodes that belong to
   * another AST.
   */
  private final AST ast;
  private final AstNodeFactory nodeFactory;
  /**
   * Turns TIR types into JDT types, type literals, casts, fields and array creations, naming
   * classes through nameResolver.
   */
  private final AstFactory typeConverter;
  /**
   * Lookup to find out the name that refers to a class in the current context.
   */
  private final TypeNameBuilder nameResolver;
  private final CompilationUnit compilationUnit;
  /**
   * Null until finish() runs; then holds the non-static imports sorted by name, followed by the
   * static imports sorted by their text.
   */
  private List<ImportDeclaration> imports;
  /**
   * Stays null when the test package name is empty, so the class lands in the default package.
   */
  private PackageDeclaration packageDeclaration;
  /**
   * Body order left by the constructor: injected fields, TIR fields, optional timeout field, then
   * the test method; an exception rule field is later inserted ahead of all of these, and template
   * methods are appended after them.
   */
  private final TypeDeclaration typeDeclaration;
  /**
   * Holds the test method, records the expression of every visited step and appends the generated
   * statements; each visit method reads its operand steps' expressions from here and hands back
   * the new node tagged with its step.
   */
  private final ArrangeActAssertWriter statementWriter;
  /**
   * Input generator settings, passed to signatureLookup whenever argument types or array-literal
   * groups are evaluated.
   */
  private final Settings settings;
  /**
   * Gives the argument types used for casting call arguments, and the step group that decides
   * whether an array literal is passed inline as variadic arguments.
   */
  private final SectionPlanner signatureLookup;
  /**
   * Set on the first expected-throws wrapper, so the framework's exception rule field is requested
   * at most once, even when the framework returns no field.
   */
  private boolean fieldAdded = false;
  /**
   * Act steps of the TIR; only a step identical to the last element gets the expected-throws
   * wrapper, while any member gets the no-throw wrapper when throwsNone is set.
   */
  private final List<ActStep> assertionSteps;
  /**
   * Type whose literal is passed to the expected-throws wrapper of the last act step, or null.
   */
  @Nullable
  private final TypeDescriptor2 expectedException;
  /**
   * True if the results of act steps are wrapped in a no-throw assertion.
   */
  private final boolean throwsNone;
  /**
   * Map from non-qualified static imports to {@link Name}s to be imported.
   */
  private final Map<String, Name> staticImports = new LinkedHashMap<>();
  /**
   * Taken from options.includeComments; when true, addAssertion passes the assertion message as
   * the first argument of every assertion call.
   */
  private final boolean generateSkeleton;
  /**
   * Test framework built in the constructor; supplies the assertion class name, the throws and
   * no-throw wrappers, the timeout and rule fields and the usesRules switch.
   */
  private final TestFramework config;
  /**
   * Chosen in the constructor from the TIR's dependency-injection attribute; creates type-level
   * nodes, injected field declarations and bean references.
   */
  private final InjectionStrategy frameworkConverter;
  /**
   * The TIR's type factory: its class loader resolves the helper method signatures for the
   * Javadoc, and it resolves the type named in a Class.forName call.
   */
  private final ClassLoaderProvider typeRegistry;
  /**
   * Writes the stubbing, verification and mock-creation statements; it is built with a null
   * Mockito version when the framework reports none.
   */
  private final MockitoStatementBuilder mockingHelper;
  /**
   * Resource paths whose methods have already been merged into the class; keeps a template from
   * being copied twice when several reflective steps need it.
   */
  private final Set<String> loadedResources;
  /**
   * The helper methods we're using.
   */
  private final MethodGroup helperMethods;

  static {
    LogSupport.getLogger(JdtTestWriter.class);
  }

  /**
   * Decides whether a test with an incompleteness reason is marked as disabled.
   *
   * @param tir the test case
   * @param options command line options
   * @return true if the test should be marked as disabled,
   *        false if the test should be marked as enabled
   */
  static boolean shouldEmitTest(Tir tir, TestClassGenerator.TestOptions options) {
    // Without an incompleteness reason the result is false. Otherwise the checks run in order: a
    // skeleton-only request gives false, a skeleton TIR gives true whatever its reason,
    // missing-observer and no-meaningful-assertion reasons give false, and any other reason gives
    // true. Because the skeleton check comes second, a skeleton TIR whose reason is a missing
    // observer still yields true. A true result makes the constructor add the disabled annotation.
    return tir.getIncompletenessReason().map(message -> {
      if (message instanceof RequestedSkeletonTestsOnlyMessage) {
        return false;
      } else if (tir.isSkeleton()) {
        return true;
      } else if (message instanceof MissingObserverMessage
          || message instanceof NoMeaningfulAssertionMessage) {
        return false;
      } else {
        return true;
      }
    }).orElse(Boolean.FALSE);
  }

  /**
   * Creates the test class with its package declaration and one test method
   * with the given name.
   *
   * @param testCase                 the test case to generate output for
   * @param compilationUnit          the compilation unit into which
   *                                 the AST is code-generated
   * @param rewrite                  the AST rewriter
   * @param testNames                the test names to use for this test
   * @param options                  command line options
   * @param expectedException        the type for the expected-throws wrapper, or null
   * @param throwsNone               whether act step results get a no-throw assertion
   * @param signatureLookup          a helper to get argument types from
   * @param importCollector          a helper for resolving type names, or null
   * @param exceptions               the types of exceptions declared by the test method
   * @param helperMethods            the helper methods we're using
   */
  public JdtTestWriter(
      TestCase testCase,
      CompilationUnit compilationUnit,
      ASTRewrite rewrite,
      TestNames testNames,
      TestClassGenerator.TestOptions options,
      @Nullable TypeDescriptor2 expectedException,
      boolean throwsNone,
      SectionPlanner signatureLookup,
      @Nullable ImportCollector importCollector,
      List<Class<?>> exceptions,
      MethodGroup helperMethods) {
    // Construction order matters: nameResolver must exist before typeConverter, annotationFactory
    // and mockingHelper, which receive it, and statementWriter must exist before mockingHelper,
    // which writes through it.
    nameGenerator = new Streams();
    // Loaded from the classpath for the default locale; ResourceBundle.getBundle throws
    // MissingResourceException when the bundle is absent.
    messages = ResourceBundle.getBundle("com/zalviren/jdt-translator/i18n/messages");
    loadedResources = new LinkedHashSet<>();
    // Built from the JUnit version and mock mode; it later decides the public modifiers, the test
    // annotation, the assertion class for static imports, the timeout and exception rule fields
    // and the Mockito version.
    TestFramework testFramework = TestFramework.create(
        options.junitVersion, options.mockMode);
    this.compilationUnit = compilationUnit;
    this.ast = compilationUnit.getAST();
    nodeFactory = new AstNodeFactory(ast);
    // Receives the same staticImports map that staticImportName fills, so both objects work on one
    // set of static imports.
    nameResolver =
        new TypeNameBuilder(ast, importCollector, testNames.packageName, this.staticImports);
    typeConverter = new AstFactory(ast, nameResolver, nodeFactory);
    this.expectedException = expectedException;
    this.throwsNone = throwsNone;
    this.typeDeclaration = ast.newTypeDeclaration();
    // The single test method; the statement writer receives it to fill its body, while this
    // constructor adds its Javadoc, annotations, modifiers, name and throws clause.
    MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
    this.settings = options.inputGenerator;
    this.signatureLookup = signatureLookup;

    this.statementWriter =
        new ArrangeActAssertWriter(
            testCase,
            ast,
            rewrite,
            signatureLookup,
            options.inputGenerator,
            methodDeclaration,
            options.expectExceptions,
            typeConverter,
            nameGenerator,
            options.metaInfo);
    this.generateSkeleton = options.includeComments;
    this.config = testFramework;
    typeRegistry = testCase.tir.getTypeFactory();
    annotationFactory = new AnnotationBuilder(nameResolver, config);
    this.mockingHelper =
        new MockitoStatementBuilder(
            ast, nameResolver, nodeFactory, statementWriter, typeConverter,
            testFramework.getMockitoVersion().orElse(null));
    this.assertionSteps = testCase.tir.getActSteps();

    // Must be assigned before addJavadoc on the next line, which reads helperMethods together with
    // typeRegistry, messages and nameResolver set above.
    this.helperMethods = helperMethods;
    addJavadoc(methodDeclaration, testCase.tir);
    if (!testNames.packageName.isEmpty()) {
      packageDeclaration = ast.newPackageDeclaration();
      packageDeclaration.setName(ast.newName(testNames.packageName));
    }
    typeDeclaration.setName(ast.newSimpleName(testNames.className));
    Optional<ClassName> superclass;
    // Only when the TIR's class info names a superclass does the test class get an extends clause,
    // with the name obtained from importedTypeName.
    if ((superclass = testCase.getTir().getClassInfo().getSuperclass()).isPresent()) {
      // Test class extends the given superclass.
      Name superClassName = nameResolver.importedTypeName(superclass.get());
      SimpleType superClassType = compilationUnit.getAST().newSimpleType(superClassName);
      typeDeclaration.setSuperclassType(superClassType);
    }
    // JUnit 4 style classes and test methods are declared public; with other styles neither gets
    // the public keyword.
    if (testFramework.isJUnit4Style()) {
      typeDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    }
    // The test method is added first; every later field or rule insertion uses index 0, so the
    // method ends up after all fields.
    typeDeclaration.bodyDeclarations().add(methodDeclaration);
    // Add annotation
    // @Test
    MarkerAnnotation annotation = ast.newMarkerAnnotation();
    annotation.setTypeName(nameResolver.qualifiedTypeName(testFramework.getTestAnnotation()));
    methodDeclaration.modifiers().add(annotation);
    // @SuppressWarnings
    if (options.extraImports != null && !options.extraImports.isEmpty()) {
      SingleMemberAnnotation suppressWarningsAnnotation = ast.newSingleMemberAnnotation();
      suppressWarningsAnnotation.setTypeName(nameResolver.typeName(SuppressWarnings.class));
      Expression value;
      if (options.extraImports.size() == 1) {
        StringLiteral valueLiteral = ast.newStringLiteral();
        value = valueLiteral;
        valueLiteral.setLiteralValue(options.extraImports.get(0));
      } else {
        value = ast.newArrayInitializer();
        for (String anImport : options.extraImports) {
          StringLiteral arrayLiteral = ast.newStringLiteral();
          arrayLiteral.setLiteralValue(anImport);
          ((ArrayInitializer) value).expressions().add(arrayLiteral);
        }
      }
      suppressWarningsAnnotation.setValue(value);
      methodDeclaration.modifiers().add(suppressWarningsAnnotation);
    }
    // @Disabled
    if (shouldEmitTest(testCase.tir, options)) {
      methodDeclaration.modifiers().add(
          annotationFactory.toSingleMemberAnnotation(
            ast, new Annotation2(SpringTestAnnotation.DISABLED,
              new AnnotationValue.StringValue("TODO: Complete this test"))));
    }

    if (testFramework.isJUnit4Style()) {
      methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    }
    methodDeclaration.setName(ast.newSimpleName(testNames.methodName));
    // Each declared exception type is added to the throws clause in list order, named through
    // nameResolver.
    for (Class<?> clazz : exceptions) {
      Type throwType = ast.newSimpleType(nameResolver.typeName(clazz));
      methodDeclaration.thrownExceptionTypes().add(throwType);
    }

    // The timeout field goes to index 0 here, and the field declarations inserted afterwards push
    // it back behind them.
    if (options.useOracle) {
      FieldDeclaration timeout = testFramework.createTimeoutField(ast, nameResolver);
      typeDeclaration.bodyDeclarations().add(0, timeout);
    }

    // Field declarations and class annotations are both inserted at index 0; type-level injection
    // nodes added afterwards therefore precede the class annotations, and a JUnit 4 public keyword
    // added earlier ends up last among the class modifiers.
    addFieldDeclarations(testCase.tir.getDeclarations());
    addModifiers(testCase.tir.getClassAnnotations());

    // SpringMockBeanAttribute maps to NamedFieldInjectionStrategy, SpringTestAttribute to
    // FieldInjectionStrategy, EmptyAttribute to PlainInjectionStrategy and MockitoAttribute to
    // SpringInjectionStrategy; any other attribute, including null, stops construction with
    // IllegalArgumentException.
    final InjectionStrategy strategy;
    Attribute diAttribute = testCase.tir.getDiAttribute();
    if (diAttribute instanceof SpringMockBeanAttribute) {
      strategy = new NamedFieldInjectionStrategy(nameGenerator);
    } else if (diAttribute instanceof SpringTestAttribute) {
      strategy = new FieldInjectionStrategy(nameGenerator);
    } else if (diAttribute instanceof EmptyAttribute) {
      strategy = new PlainInjectionStrategy();
    } else if (diAttribute instanceof MockitoAttribute) {
      strategy = new SpringInjectionStrategy(nameGenerator);
    } else {
      throw new IllegalArgumentException(new StringBuilder()
          .append("Unknown framework ")
          .append(diAttribute)
          .append(" for Java conversion")
          .toString());
    }
    this.frameworkConverter = strategy;

    List<?> typeLevelNodes =
        frameworkConverter.createTypeNodes(annotationFactory, ast, testCase.tir.getDiAttribute());
    // Each node is inserted at index 0 in turn, so a list [X, Y] ends up as Y X in front of the
    // modifiers added earlier.
    typeLevelNodes.forEach(n -> typeDeclaration.modifiers().add(0, n));

    List<?> nodes =
        frameworkConverter.createFieldDeclarations(
            nameResolver, ast, testCase.tir.getDiAttribute());
    // Walking the list backwards while inserting at index 0 keeps the injected fields in their
    // original order at the very top of the body: for [f1, f2], f2 goes in first, then f1 in front
    // of it.
    final ListIterator<?> position = nodes.listIterator(nodes.size());
    while (position.hasPrevious()) {
      typeDeclaration.bodyDeclarations().add(0, position.previous());
    }
  }

  /**
   * Loads template from internal resource and adds to generated output.
   *
   * @param fileName
   *          resource to load
   */
  private void loadTemplate(String fileName) {
    // Each resource path is merged at most once per writer; the path is recorded before loading,
    // so a load that fails is not attempted again.
    if (loadedResources.contains(fileName)) {
      return;
    }
    loadedResources.add(fileName);
    // The leading slash in the callers' paths makes Class.getResourceAsStream look the name up
    // from the classpath root rather than relative to this class's package.
    InputStream resource = JdtTestWriter.class.getResourceAsStream(fileName);
    if (resource == null) {
      throw new RuntimeException("Internal resource not found");
    }
    final String code;
    // try-with-resources closes the stream whether or not reading succeeds; an IOException is
    // rethrown wrapped in a RuntimeException.
    try (InputStream in = resource) {
      code = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException("Unable to read internal resource", e);
    }
    // Parsed at the same API level as the target AST; the null argument to createAST means no
    // progress monitor.
    ASTParser parser = ASTParser.newParser(ast.apiLevel());
    parser.setSource(code.toCharArray());
    CompilationUnit unit = (CompilationUnit) parser.createAST(null);
    // Checked only when assertions are enabled; otherwise only the first top-level type of the
    // template is read.
    assert unit.types().size() == 1 : String.format("Expected 1 "
        + "class but got %d", unit.types().size());
    TypeDeclaration declaration = (TypeDeclaration) unit.types().get(0);
    // Copy methods, but discard all other nodes (imports, package...)
    for (MethodDeclaration method : declaration.getMethods()) {
      MethodDeclaration copiedMethod = (MethodDeclaration) ASTNode.copySubtree(ast, method);
      typeDeclaration.bodyDeclarations().add(copiedMethod);
    }
  }

  /**
   * Request a static import for a name and return the needed identifier for
   * use in the generated code.
   *
   * @param name Static import to add
   * @return name needed for the location, or null if the name is statically imported
   */
  private Name staticImportName(String name) {
    // Keyed by the simple method name, and computeIfAbsent keeps the first entry, so repeated
    // assertions add one static import. For "assertTrue" the map gets the assertion class name
    // qualified by .assertTrue, and null is returned so the call is written unqualified. Without a
    // context the assertion class name is returned as the call's qualifier and the map is left
    // unchanged.
    if (nameResolver.hasContext()) {
      // add to static imports, if not already added
      this.staticImports.computeIfAbsent(
          name,
          key -> {
            Name qualifiedName = ast.newName(config.getAssertionClassName());
            return ast.newQualifiedName(
                qualifiedName, ast.newSimpleName(key));
          });
      return null;
    } else {
      // use fully qualified name
      return ast.newName(config.getAssertionClassName());
    }
  }

  /**
   * Add an assertion method invocation as a statement.
   * @param step assertion step that this statement is asserting
   * @param methodName method to invoke.
   * @param negated flag passed on to the invocation builder.
   * @param message the assertion message.
   * @param operands Operands.
   */
  private void addAssertion(
      Step step,
      String methodName,
      boolean negated,
      String message,
      Expression... operands) {
    // arguments with the message in front
    Expression[] assertionArgs = new Expression[operands.length + 1];
    // The message literal is always built, but buildInvocation below receives it only when
    // generateSkeleton is set: with operands (e, a) and message m the call gets (m, e, a),
    // otherwise just (e, a).
    int index = 0;
    assertionArgs[index++] = nodeFactory.newStringLiteral(message);
    for (Expression operand : operands) {
      assertionArgs[index++] = operand;
    }

    // Null when the method name was recorded as a static import; otherwise the assertion class
    // name that qualifies the call.
    Name qualifier = staticImportName(methodName);
    MethodInvocation methodInvocation;
    methodInvocation = nodeFactory.buildInvocation(
        qualifier, methodName, negated,
        generateSkeleton ? assertionArgs : operands);
    statementWriter.addExpressionStatement(methodInvocation, step);
  }

  /**
   * Generate source to assert two values are equal.
   *
   * @param assertEquals assertion step.
   */
  private void translateEquality(AssertEquals assertEquals) {
    // Reached from visit(AssertEquals) only after the equals-call, boolean, null and zero-delta
    // forms have been ruled out.
    Step expectedStep = assertEquals.getExpected();
    Step actualStep = assertEquals.getActual();
    Expression actual = statementWriter.getExpression(actualStep);
    boolean needsCast = false;

    // Cast when the types differ but are equal after unboxType,
    // except for JUnit Jupiter 5.
    TypeDescriptor2 expectedErased = TypeHelper.unboxType(expectedStep.getType());
    TypeDescriptor2 actualErased = TypeHelper.unboxType(actualStep.getType());
    // For example, expected int and actual Integer differ but both unbox to int, so actual is
    // written as (int) actual. When actual already has the unboxed type, no cast is added, but
    // needsCast is still passed to buildInvocation.
    if (!(config instanceof JUnitJupiter5Framework)
        && !expectedStep.getType().equals(actualStep.getType())
        && expectedErased.equals(actualErased)) {
      needsCast = true;
      if (!actualStep.getType().equals(actualErased)) {
        // The cast type comes from a fresh type literal; its type node already has that literal as
        // parent, so a copy of it is used in the cast.
        TypeLiteral type = typeConverter.toTypeLiteral(actualErased, false);
        actual = nodeFactory.newCast(actual, nodeFactory.copySubtree(type.getType()));
      }
    }

    // The expected expression goes first and the possibly cast actual expression second.
    addAssertion(
        assertEquals,
        "assertEquals",
        needsCast,
        assertEquals.getMessage(),
        statementWriter.getExpression(expectedStep), actual);
  }

  /**
   * Shared by assertSame, assertNotSame and assertArrayEquals without a delta: no negation flag,
   * operands expected then actual.
   */
  private void addAssertionCall(AssertionStep comparison, String methodName) {
    addAssertion(
        comparison,
        methodName,
        false,
        comparison.getMessage(),
        statementWriter.getExpression(comparison.getExpected()),
        statementWriter.getExpression(comparison.getActual()));
  }

  /**
   * Reached only when expectedException is set and the step is the last act step, as checked by
   * fillInvocation and visit(ConstructorExpression). The exception rule field is requested on the
   * first call only and placed at index 0; when the framework returns null nothing is added. The
   * wrapper may yield several invocations, added in stream order, each tied to the act step.
   */
  private void addCallAssertion(Expression statement, ActStep step) {
    assert expectedException != null : "Expected non-null";
    TypeLiteral exceptionType = typeConverter.toTypeLiteral(expectedException, true);

    if (!fieldAdded) {
      fieldAdded = true;
      FieldDeclaration field = config.createExceptionRuleField(ast, nameResolver);
      if (field != null) {
        typeDeclaration.bodyDeclarations().add(0, field);
      }
    }

    config.wrapWithExpectedThrows(statement, exceptionType, ast, this::staticImportName)
        .forEachOrdered(methodInvocation -> statementWriter.addExpressionStatementChecked(methodInvocation, step));
  }

  /**
   * A constructor call or a call with a non-void result has its wrapped value declared as a
   * variable; a void call becomes a plain statement.
   */
  private void addResultAssertion(Expression constructor, ActStep step) {
    Expression assertion = config.wrapWithNoThrowAssertion(
        constructor, ast, this::staticImportName);
    if (step instanceof ConstructorExpression || !step.getType().equals(TypeTerms.voidType)) {
      statementWriter.declareVariable(assertion, step, true);
    } else {
      statementWriter.addExpressionStatement(assertion, step);
    }
  }

  /**
   * Declares a variable initialised with qualifier.name, where the qualifier is a type name for
   * static fields or an operand expression for instance fields.
   */
  private void addFieldRead(Expression qualifier, String name, Step step) {
    FieldAccess fieldAccess = nodeFactory.newFieldAccess(qualifier, name);
    statementWriter.declareVariable(fieldAccess, step, false);
  }

  /**
   * Writes qualifier.name = value as a statement tied to the field step; the value is the recorded
   * expression of the value step.
   */
  private void addFieldWrite(Expression qualifier, String name, Step newValue, Step field) {
    FieldAccess fieldAccess = nodeFactory.newFieldAccess(qualifier, name);
    Assignment assignment = ast.newAssignment();
    assignment.setLeftHandSide(fieldAccess);
    assignment.setRightHandSide(statementWriter.getExpression(newValue));
    statementWriter.addExpressionStatement(assignment, field);
  }

  /**
   * Create a literal for a primitive value, e.g. "0" or "true".
   *
   * @param type primitive TypeTerm of the value.
   * @param value value to create the literal for.
   * @return the literal expression.
   */
  private Expression literalFor(final TypeDescriptor2 type, final Object value) {
    // Each branch casts the value to the wrapper its type implies, so a mismatched value throws
    // ClassCastException. Examples: int 42 gives 42, long 42 gives 42L, and byte or short 5 gives
    // (byte) 5 or (short) 5, because those types have no literal suffix.
    if (type.equals(TypeTerms.booleanType)) {
      return ast.newBooleanLiteral((Boolean) value);
    } else if (type.equals(TypeTerms.charType)) {
      CharacterLiteral literal = ast.newCharacterLiteral();
      literal.setCharValue((Character) value);
      return literal;
    } else if (type.equals(TypeTerms.intType)) {
      return ast.newNumberLiteral(value.toString());
    } else if (type.equals(TypeTerms.longType)) {
      return ast.newNumberLiteral(value + "L");
    } else if (type.equals(TypeTerms.byteType) || type.equals(TypeTerms.shortType)) {
      PrimitiveType primitiveType =
          ast.newPrimitiveType(PrimitiveType.toCode(TypeTerms.getTypeName(type)));
      NumberLiteral intLiteral = ast.newNumberLiteral(value.toString());
      return nodeFactory.newCast(intLiteral, primitiveType);
    } else {
      assert type.equals(TypeTerms.floatType) || type.equals(TypeTerms.doubleType)
          : String.format("Expected %s is float or double", type);
      // float and double share this path through a double; infinities and NaN have no literal
      // form, so they become constants such as Double.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY
      // or Float.NaN.
      double fpValue = ((Number) value).doubleValue();
      if (Double.isInfinite(fpValue)) {
        FieldAccess fieldAccess = ast.newFieldAccess();
        fieldAccess.setExpression(
            nameResolver.typeName(type.equals(TypeTerms.floatType) ? Float.class : Double.class));
        fieldAccess.setName(ast.newSimpleName(fpValue > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY"));
        return fieldAccess;
      } else if (Double.isNaN(fpValue)) {
        FieldAccess fieldAccess = ast.newFieldAccess();
        fieldAccess.setExpression(
            nameResolver.typeName(type.equals(TypeTerms.floatType) ? Float.class : Double.class));
        fieldAccess.setName(ast.newSimpleName("NaN"));
        return fieldAccess;
      } else {
        // Suffix `f` for float values and `d` for double values.
        String stringVal;
        // The suffix follows the value's own toString: float 1.5 gives 1.5f, double 2.0 gives
        // 2.0d, and a value printed in exponent form such as 1.0E10 gives 1.0E10f, which is still
        // a valid literal.
        if (type.equals(TypeTerms.floatType)) {
          stringVal = value + "f";
        } else {
          stringVal = value + "d";
        }
        return ast.newNumberLiteral(stringVal);
      }
    }
  }

  /**
   * Probes start, then start+1, start-1, start+2, start-2 and so on up to nine away, testing start
   * itself twice; probes past the end are clamped to the last character. Returns the first index
   * whose character satisfies the predicate, or -1 after all 20 probes fail.
   */
  private static int indexOfMatch(String s, int start, Predicate<Character> predicate) {
    final int maxStartOffset = 10;

    for (int i = 0; i < 2 * maxStartOffset; i++) {
      int offset = i / 2;
      int offsetSign = i % 2 == 0 ? 1 : -1;
      // clamp to the last character of the string
      int charIndex = Integer.min(s.length() - 1, start + offset * offsetSign);
      if (predicate.test(s.charAt(charIndex))) {
        return charIndex;
      }
    }

    return -1;
  }

  /**
   * Cuts text into consecutive pieces whose concatenation is exactly the original text and appends
   * them to result.
   */
  private static void splitTextBlock(String text, ArrayList<String> result) {
    final int maxLineLength = 100;
    final int minLineLength = 25;
    final int circaLineLength = 10;

    // Reduce the line length while the last piece would be shorter
    // than circaLineLength.
    int currentLineLength = maxLineLength;
    // Example for 201 characters: 201 % 100 = 1, then 99 leaves 3, 98 leaves 5, 97 leaves 7, 96
    // leaves 9 and 95 leaves 11, so pieces of about 95 characters are cut and the tail keeps about
    // 11 before sliding. The length never goes below 24.
    while (text.length() % currentLineLength < circaLineLength
        && currentLineLength >= minLineLength) {
      currentLineLength--;
    }

    int slicePosition = 0;
    while (slicePosition < text.length()) {
      int sliceEnd = Integer.min(slicePosition + currentLineLength, text.length());
      // fallback to hard delimit unless we can slide a bit
      // to find a delimiter.
      int nextSlicePosition = sliceEnd;
      // Away from the end the cut moves to nearby whitespace, else to a nearby non-alphanumeric
      // character, else stays at sliceEnd. The cut index is exclusive, so the delimiter starts the
      // next piece: "abc def" cut at the space yields "abc" and " def".
      if (sliceEnd != text.length()) {
        if ((nextSlicePosition =
                indexOfMatch(text, sliceEnd, Character::isWhitespace)) == -1) {
          nextSlicePosition = indexOfMatch(text, sliceEnd, c -> {
            if (!Character.isLetterOrDigit(c)) return true;
            return false;
          });

          if (nextSlicePosition == -1) {
            nextSlicePosition = sliceEnd;
          }
        }
      }

      result.add(text.substring(slicePosition, nextSlicePosition));
      slicePosition = nextSlicePosition;
    }
  }

  /**
   * Strings of at most 100 characters stay one literal; longer ones become a + chain of literals
   * that concatenates back to the same value.
   */
  private Expression textBlockFor(String value) {
    final int maxLineLength = 100;

    if (value.length() <= maxLineLength) {
      return nodeFactory.newStringLiteral(value);
    }


    String[] lines = null;
    // Counts line feeds; a count of zero is treated as one below, so the division is always
    // defined.
    long newLineCount = value.chars().filter(c -> {
      if (c == '\n') return true;
      return false;
    }).count();

    ArrayList<String> splitLines = new ArrayList<String>();
    // No new lines? Then it's a big blob of single-line text.
    if (newLineCount == 0) {
      newLineCount = 1;
    }

    // Split on new lines only if there's quite few of them.
    if (value.length() / newLineCount >= 10) {
      // Splitting by line needs an average of at least 10 characters per line: 250 characters with
      // 3 line feeds average 83 and are split by line, while 150 characters with 20 line feeds
      // average 7 and are cut as one block. The limit of -1 keeps trailing empty strings, so a
      // value ending in a line feed yields an empty last element.
      lines = value.split("\n", -1);
    }

    if (lines == null) {
      splitTextBlock(value, splitLines);
    }
    else {
      // Every line except the last gets its line feed back, so the pieces still concatenate to the
      // original; only an empty last element can be skipped.
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        if (i != lines.length - 1) {
          line += '\n';
        }
        if (line.isEmpty()) {
          continue;
        }
        else {
          splitTextBlock(line, splitLines);
        }
      }
    }

    assert splitLines.size() >= 2 : "Should have at least two text blocks";

    // The first two pieces become the infix operands and the rest go to extendedOperands, giving
    // "a" + "b" + "c" for three pieces.
    InfixExpression ex = ast.newInfixExpression();
    ex.setOperator(InfixExpression.Operator.PLUS);
    ex.setLeftOperand(nodeFactory.newStringLiteral(splitLines.get(0)));
    ex.setRightOperand(nodeFactory.newStringLiteral(splitLines.get(1)));
    for (int i = 2; i < splitLines.size(); i++) {
      ex.extendedOperands().add(nodeFactory.newStringLiteral(splitLines.get(i)));
    }
    return ex;
  }

  /**
   * The argument must be an ArrayLiteral, or the cast throws; its element expressions are appended
   * one by one in place of the array, so the call reads f(x, y) rather than passing an array.
   */
  private void addVarargArguments(ActStep step, Step argument, List<Expression> arguments) {
    String message = "Step '%s' is expected to call a variadic method, but '%s' is not variadic";
    assert step.getMethod().getExecutable().isVarArgs()
        : String.format(message, step, step.getMethod());
    for (Step arrayElement : ((ArrayLiteral) argument).getElements()) {
      arguments.add(statementWriter.getExpression(arrayElement));
    }
  }

  /**
   * Gets the arguments of a step as expressions.
   *
   * @param call Step to process
   * @param caller the type of the statically declared method or constructor
   * @return the step argument expressions
   */
  private List<Expression> argumentsFor(ActStep call, @Nullable TypeDescriptor2 caller) {
    // The last argument is expanded into its elements when the writer holds no expression for it;
    // visit(ArrayLiteral) returns without declaring a variable for an array literal in a solo
    // group. castArguments then may add casts, using the argument types from signatureLookup, the
    // method flags, whether expansion happened, and the caller type, which is null for
    // constructors.
    boolean isVarArg = false;
    List<Expression> arguments = new ArrayList<>();
    int argumentIndex = 0;
    for (Step argument : call.getArguments()) {
      // The last argument is expanded into variadic arguments
      // unless it already has an expression.
      boolean isVararg = argumentIndex == call.getArguments().size() - 1
          && !statementWriter.hasExpression(argument);
      if (isVararg) {
        addVarargArguments(call, argument, arguments);
        isVarArg = true;
      } else {
        arguments.add(statementWriter.getExpression(argument));
      }
      argumentIndex += 1;
    }

    TypeDescriptor2[] argumentTypes = signatureLookup.getArgumentTypes(call.getArguments(), settings);
    ArgumentFlags flags = call.getMethod();
    typeConverter.castArguments(arguments, argumentTypes, flags, isVarArg, caller);
    return arguments;
  }

  /**
   * Completes a method call for instance, static and assertion-invoke steps, then chooses how the
   * call is emitted.
   */
  private void fillInvocation(
      MethodInvocation invocation, ActStep call, final TypeDescriptor2 caller) {
    invocation.setName(ast.newSimpleName(call.getMethod().getName()));
    // Bounds of the call's environment are checked before any argument is built; a primitive bound
    // aborts with a RuntimeException.
    for (Bound bound : call.getEnvironment().getBounds()) {
      if (bound.isPrimitive()) {
        throw new RuntimeException("Type arguments must not be primitives");
      }
    }
    invocation.arguments().addAll(argumentsFor(call, caller));
    // Explicit type arguments are added only when needsTypeArguments finds a type variable that no
    // argument determines, giving a call such as Util.<String>make(x).
    if (needsTypeArguments(invocation, call)) {
      invocation
          .typeArguments()
          .addAll(
              call.getMethod().getTypeArguments().stream()
                  .map(typeConverter::toFullType)
                  .collect(Collectors.toList()));
    }
    // Compared by identity with the last act step. When expectedException is set, the act-step list
    // must not be empty, or get(size - 1) throws.
    if (expectedException != null && call == assertionSteps.get(assertionSteps.size() - 1)) {
      // Framework assertion.
      addCallAssertion(invocation, call);
    } else if (assertionSteps.contains(call) && throwsNone) {
      // Oracle assertion.
      addResultAssertion(invocation, call);
    } else if (call.getType().equals(TypeTerms.voidType)) {
      // A call that gets no wrapper becomes a plain statement when void and a declared result
      // variable otherwise.
      statementWriter.addExpressionStatement(invocation, call);
    } else {
      statementWriter.declareVariable(invocation, call, true);
    }
  }

  /**
   * Decides whether a call to a generic method needs explicit type arguments.
   *
   * The type variables of each generic parameter are collected either as fixed by
   * the argument or as left to inference. Explicit type arguments are needed when
   * some type variable is left to inference and fixed by no argument.
   */
  private static boolean needsTypeArguments(final MethodInvocation invocation, ActStep call) {
    // Returns false at once when the method has no type arguments, the call has no arguments, or
    // the method is variadic; the last exit matters because expanded variadic arguments no longer
    // line up one-to-one with getGenericParameterTypes(). Example: for <T> T first(List<T> xs), a
    // variable argument marks T as determined and nothing is added, while a parameterized lambda
    // in that position leaves T to inference and makes the call need explicit type arguments.
    final ArgumentFlags flags = call.getMethod();
    if (flags.getTypeArguments().isEmpty()
        || invocation.arguments().isEmpty()
        || call.getMethod().getExecutable().isVarArgs()) {
      return false;
    }

    assert invocation.arguments().size() == call.getArguments().size()
        : "Number of arguments in AST and TIR should be the same";
    // The type variables left to inference and those fixed by arguments.
    Set<Object> usedGenericParameter = new LinkedHashSet<>(),
        erasedGenericParameters = new LinkedHashSet<>();

    for (int i = 0; i < invocation.arguments().size(); i++) {
      Expression expression = (Expression) invocation.arguments().get(i);
      Step step = call.getArguments().get(i);
      final java.lang.reflect.Type genericParameterType =
          flags.getExecutable().getGenericParameterTypes()[i];
      TypeDescriptor2 positionType = TypeDescriptor2.ofType(genericParameterType);
      // Parameters whose declared type mentions no type variable can neither determine nor free
      // one and are skipped.
      final Set<?> used = positionType.getVariables();
      if (used.isEmpty()) {
        continue;
      }

      if (expression instanceof Name) {
        // A variable fixes the type of the argument.
        erasedGenericParameters.addAll(used);
      } else if (step.isLambda() && step.getType().isParameterized()) {
        usedGenericParameter.addAll(used);
      } else if (step instanceof ImmediateExpression
          && expression instanceof NumberLiteral) {
        // A numeric literal fixes the type only if the parameter
        // matches its wrapper class.
        Object value = ((ImmediateExpression) step).getValue();
        // The literal's boxed class decides: for the value 5 it is Integer, so a parameter type
        // matching Integer marks its variables as determined, and any other parameter type leaves
        // them to inference.
        Class<?> wrapperClass = ReflectionUtils2.toWrapperClass(value.getClass());
        Predicate<Class<?>> matches;
        matches = wrapperClass::equals;

        if (positionType.matchesClass(matches)) {
          erasedGenericParameters.addAll(used);
        } else {
          usedGenericParameter.addAll(used);
        }
      } else {
        // Every other combination of expression and step, such as a call or a cast, counts as
        // determining the position's variables.
        erasedGenericParameters.addAll(used);
      }
    }

    // True when some variable left to inference at one position is determined at no position; a
    // variable inferred at one position and determined at another counts as determined.
    if (!erasedGenericParameters.containsAll(usedGenericParameter)) {
      return true;
    }
    return false;
  }

  /**
   * Emits (T) getField(Declaring.class, target, "name") with a null qualifier, since loadTemplate
   * has copied the template's methods into this test class; the cast gives the result the
   * reflective step's type.
   */
  private Void translateGetField(ReflectiveFieldGet reflectiveGet) {
    loadTemplate("/com/zalviren/jdt-translator/ReflectionHelperGetField.java");
    // The returned name is discarded; the call is made only for its effect on nameResolver.
    nameResolver.typeName(Field.class);

    TypeLiteral classLiteral = typeConverter.toTypeLiteral(reflectiveGet.getDeclaringClass(), false);
    Expression object = statementWriter.getExpression(reflectiveGet.getTarget());
    StringLiteral fieldName = nodeFactory.newStringLiteral(reflectiveGet.getFieldName());

    MethodInvocation methodInvocation = nodeFactory.newStaticInvocation(
      null, "getField",
      new Expression[] {
        classLiteral, object, fieldName
      });

    CastExpression cast =
      typeConverter.castExpression(methodInvocation, reflectiveGet.getType());

    statementWriter.declareVariable(cast, reflectiveGet, false);
    return null;
  }

  /**
   * Same pattern as translateGetField with the new value as a fourth argument; the call is emitted
   * as a statement rather than a declared variable.
   */
  private Void translateSetField(ReflectiveFieldPut put) {
    loadTemplate("/com/zalviren/jdt-translator/ReflectionHelperSetField.java");
    nameResolver.typeName(Field.class);

    TypeLiteral classLiteral = typeConverter.toTypeLiteral(put.getDeclaringClass(), false);
    Expression object = statementWriter.getExpression(put.getTarget());
    StringLiteral fieldName = nodeFactory.newStringLiteral(put.getFieldName());
    Expression newValue = statementWriter.getExpression(put.getValue());

    MethodInvocation methodInvocation = nodeFactory.newStaticInvocation(
      null, "setField",
      new Expression[] {
        classLiteral, object, fieldName, newValue
      });

    statementWriter.addExpressionStatement(methodInvocation, put);
    return null;
  }

  /**
   * Called when visiting statements is finished. Collects the imports and
   * adds todo placeholders if needed.
   */
  public final void finish() {
    // Prepare static imports
    Function<Name, ImportDeclaration> toStaticImport = name -> {
      // Static imports are marked static and keep the qualified name stored by staticImportName,
      // such as the assertion class name followed by .assertEquals.
      ImportDeclaration importDeclaration = ast.newImportDeclaration();
      importDeclaration.setName(name);
      importDeclaration.setStatic(true);
      return importDeclaration;
    };
    // Add non-static imports
    this.imports = nameResolver.getImports().values().stream()
        .sorted(Comparator.comparing(declaration -> declaration.getName().toString()))
        .collect(Collectors.toList());
    // Add static imports
    this.staticImports.values().stream()
        .sorted(Comparator.comparing(ASTNode::toString))
        .map(toStaticImport)
        .forEachOrdered(this.imports::add);

    // Runs after the imports are collected; all visits must be finished by now, because visits can
    // still add imports and static imports, which this method reads only once.
    statementWriter.addTodoPlaceholders();
  }

  /**
   * Sorting in reverse and inserting each at index 0 leaves the fields in their ascending natural
   * order at the front: for fields a < b, b goes in first and a ends up before it. Annotations are
   * likewise inserted at index 0 one after another, so they appear in reverse of their listed
   * order.
   */
  private Optional<ASTNode> addFieldDeclarations(SortedSet<FieldDeclaration2> fields) {
    // Fields are inserted at the front, so iterate in reverse order.
    for (FieldDeclaration2 fieldDeclaration :
        fields.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
      FieldDeclaration field =
          typeConverter.createField(fieldDeclaration.getType(), fieldDeclaration.getName());
      for (Annotation2 annotation2 : fieldDeclaration.getAnnotations()) {
        Optional<?> annotation = annotationFactory.toAnnotation(annotation2, ast);
        annotation.ifPresent(it -> field.modifiers().add(0, it));
      }
      this.typeDeclaration.bodyDeclarations().add(0, field);

      Optional.of(field);
    }
    return Optional.of(this.typeDeclaration);
  }

  /**
   * Add a Javadoc comment listing the methods under test, if there are any.
   *
   * @param declaration method declaration to add Javadoc to
   * @param tir the test case
   */
  private void addJavadoc(MethodDeclaration declaration, Tir tir) {
    // Nothing is written without helper methods. Their signatures are resolved against the TIR's
    // class loader, and the act-step environments calling one of them are collected without
    // duplicates.
    if (helperMethods == null || helperMethods.getMethods().isEmpty()) {
      return;
    }

    Set<String> reasons = new LinkedHashSet<>();
    List<?> methods = helperMethods.getMethods().stream()
        .map(signature -> signature.resolve(typeRegistry.getClassLoader()))
        .collect(Collectors.toList());

    // Calls of the helper methods, deduplicated.
    List<Environment> calls =
        tir.getStepList().getSteps().stream()
            .filter(s -> s instanceof ActStep)
            .map(s -> (ActStep) s)
            .map(ActStep::getEnvironment)
            .filter(i -> methods.contains(i.getExecutable()))
            .distinct()
            .collect(Collectors.toList());

    // The TIR's legacy type entry comes first, then the helper calls; each is rebuilt with the
    // legacy type's owner type and its own executable and bounds, and entries equal after
    // rebuilding are dropped.
    List<Environment> entries =
        Stream.concat(Stream.of(tir.getLegacyType()), calls.stream())
            .map(
                i ->
                    Environment.create(
                        tir.getLegacyType().getOwnerType(),
                        i.getExecutable(),
                        i.getBounds().toArray(new Bound[0])))
            .distinct()
            .collect(Collectors.toList());

    for (Environment entry : entries) {
      // A constructor without parameters of a class with a single declared
      // constructor is described as the default constructor.
      if (entry.isConstructor()
          && entry.getParameters().length == 0
          && ReflectionUtils.countDeclaredConstructors(entry.getOwnerType().getRawClass()) == 1) {
        // Written as the default_constructor phrase followed by {@link Owner}, with no member
        // part.
        reasons.add(
            messages.getString("default_constructor")
                + new StringBuilder("{@link ")
                    .append(nameResolver.typeName(entry.getOwnerType().getRawClass()))
                    .append("}")
                    .toString());
        continue;
      }

      // Other entries become {@link Owner#name(P1, P2)}, for example {@link Foo#bar(int, String)},
      // with Foo and String written as nameResolver names them.
      Executable executable = entry.getExecutable();
      StringBuilder entryString = new StringBuilder("{@link ");

      entryString.append(nameResolver.typeName(entry.getOwnerType().getRawClass()));
      entryString.append("#");
      if (entry.isConstructor()) {
        // For constructors, java.lang.reflect.Executable#getName()
        // returns the name of the class.
        // For linking to a constructor from Javadoc,
        // we need to use the simple class name instead.
        entryString.append(executable.getDeclaringClass().getSimpleName());
      } else {
        entryString.append(executable.getName());
      }
      entryString.append("(");

      //  ParameterTypes work differently for reflection and Javadoc.
      //
      //  For reflection, a three-dimensional array of e.g. String
      //  has a parameter type of "[[[Ljava.lang.String;"
      //
      //  For Javadoc, it becomes "java.lang.String[][][]" instead.
      entryString.append(
          Stream.of(entry.getExecutable().getParameterTypes())
              .map(
                  parameterType -> {
                    StringBuilder parameterOutput = new StringBuilder();

                    if (parameterType.isArray()) {
                      // Counts dimensions by peeling component types: String[][][] gives
                      // dimensions 3 and component String, written as the resolved String name
                      // plus [][][]; int[] gives int[].
                      int dimensions = 1;
                      Class<?> componentType = parameterType.getComponentType();
                      while (componentType.getComponentType() != null) {
                        dimensions += 1;
                        componentType = componentType.getComponentType();
                      }

                      // At this point, `componentType` is no longer an array.
                      if (componentType.isPrimitive()) {
                        parameterOutput.append(componentType.getSimpleName());
                      } else {
                        parameterOutput.append(nameResolver.typeName(componentType));
                      }
                      for (int i = 0; i < dimensions; i++) {
                        parameterOutput.append("[]");
                      }
                    } else {
                      // not an array (e.g. `Object`)
                      if (parameterType.isPrimitive()) {
                        // Primitive types use their keyword from getSimpleName; reference types go
                        // through nameResolver, like the owner type.
                        parameterOutput.append(parameterType.getSimpleName());
                      } else {
                        parameterOutput.append(nameResolver.typeName(parameterType));
                      }
                    }

                    return parameterOutput.toString();
                  })
              .collect(Collectors.joining(", ")));

      entryString.append(")}");
      reasons.add(entryString.toString());
    }

    if (reasons.isEmpty()) {
      return;
    }

    Javadoc javadoc = ast.newJavadoc();
    // With several reasons the Javadoc holds a heading tag, an empty tag element, then an HTML
    // list with one item per reason in insertion order; a single reason shares one tag with the
    // method_under_test phrase.
    if (reasons.size() > 1) {
      // Each reason on its own line, as an <ul> list.
      addJavadocTag(javadoc, messages.getString("methods_under_test"));
      javadoc.tags().add(javadoc.getAST().newTagElement());

      addJavadocTag(javadoc, "<ul>");
      for (String reason : reasons) {
        addJavadocTag(javadoc, new StringBuilder()
            .append("  <li>")
            .append(reason)
            .toString());
      }
      addJavadocTag(javadoc, "</ul>");
    } else {
      String onlyReason = reasons.iterator().next();
      addJavadocTag(javadoc, messages.getString("method_under_test") + onlyReason);
    }
    declaration.setJavadoc(javadoc);
  }

  /**
   * Each call adds one tag element whose tag name holds the whole text, which is how plain lines
   * are put into the Javadoc.
   */
  private static void addJavadocTag(Javadoc comment, String text) {
    TagElement element = comment.getAST().newTagElement();
    element.setTagName(text);
    comment.tags().add(element);
  }

  /**
   * Each annotation that annotationFactory can convert goes to index 0, so the list ends up
   * reversed and ahead of modifiers added before.
   */
  private void addModifiers(List<Annotation2> declarations) {
    for (Annotation2 declaration : declarations) {
      Optional<?> annotation = annotationFactory.toAnnotation(declaration, ast);
      annotation.ifPresent(it -> typeDeclaration.modifiers().add(0, it));
    }
  }

  /**
   * Null until finish() has run.
   */
  public final List<ImportDeclaration> getImports() {
    return imports;
  }

  /**
   * Null for a test in the default package.
   */
  public final PackageDeclaration getPackage() {
    return packageDeclaration;
  }

  /**
   * The class built by the constructor, with statements added by the visits and template methods
   * appended by loadTemplate.
   */
  public final TypeDeclaration getType() {
    return typeDeclaration;
  }

  /**
   * Delegates the whole verification statement to mockingHelper.
   */
  @Override
  public final Object visit(final VerifyMockTerm verify) {
    mockingHelper.verifyStatement(verify);
    return null;
  }

  /**
   * A static field write is qualified by the owner's type name: Owner.field = value.
   */
  @Override
  public final Object visit(final StaticFieldPutTerm term) {
    addFieldWrite(nameResolver.typeName(TypeTerms.findClass(term.getOwner())), term.getField(),
                  term.getValue(), term);
    return null;
  }

  /**
   * A static field read declares a variable initialised with Owner.field.
   */
  @Override
  public final Object visit(final StaticFieldGetTerm term) {
    addFieldRead(nameResolver.typeName(TypeTerms.findClass(term.getOwner())), term.getField(), term);
    return null;
  }

  /**
   * Declares a variable initialised with this.
   */
  @Override
  public final Object visit(final ThisTerm term) {
    statementWriter.declareVariable(ast.newThisExpression(), term, false);
    return null;
  }

  /**
   * Creates the instance through PowerMock's Whitebox.newInstance(Type.class). When the literal's
   * type is parameterized a cast to that type is added, and the declared variable type is another
   * copy of it, since the original node already belongs to the literal.
   */
  @Override
  public final Object visit(final ReflectiveMock term) {
    TypeLiteral typeLiteral = typeConverter.toTypeLiteral(term.getType(), false);

    Expression invocation = nodeFactory.buildInvocation(
        nameResolver.qualifiedTypeName(new ClassName("org.powermock.reflect", "Whitebox")),
        "newInstance", false, typeLiteral);

    if (typeLiteral.getType().isParameterizedType()) {
      invocation = nodeFactory.newCast(invocation,
                                       nodeFactory.copySubtree(typeLiteral.getType()));
    }

    statementWriter.declareTypedResultVariable(invocation,
                                               nodeFactory.copySubtree(typeLiteral.getType()),
                                               term, false);
    return null;
  }

  @Override
  public final Object visit(final ReflectiveFieldPut put) {
    return translateSetField(put);
  }

  @Override
  public final Object visit(final ReflectiveFieldGet get) {
    return translateGetField(get);
  }

  /**
   * Stubbing of a static method is delegated to mockingHelper.
   */
  @Override
  public final Object visit(final MockStaticMethodTerm term) {
    mockingHelper.stubConsecutive(term);
    return null;
  }

  /**
   * Only instance methods may reach here, checked when assertions are enabled; stubbing is
   * delegated to mockingHelper.
   */
  @Override
  public final Object visit(final MockInstanceMethodTerm term) {
    assert term.getMethod().isInstanceMethod()
        : "Instance method inconsistent";
    mockingHelper.stubMethod(term);
    return null;
  }

  /**
   * The declared variable type is copied from a literal built with false, while the literal passed
   * to buildMock is built with true.
   */
  @Override
  public final Object visit(final MockInstanceTerm term) {
    TypeLiteral typeLiteral = typeConverter.toTypeLiteral(term.getType(), false);
    TypeLiteral notNullable = typeConverter.toTypeLiteral(term.getType(), true);
    MethodInvocation invocation = mockingHelper.buildMock(notNullable);

    statementWriter.declareTypedResultVariable(invocation,
                                               nodeFactory.copySubtree(typeLiteral.getType()),
                                               term, false);
    return null;
  }

  /**
   * Declares MockedStatic<T> as a try resource through addTryResource rather than as a plain
   * variable; the name starts from mock plus the type name, such as mockFoo for Foo, and goes
   * through nameGenerator.unique.
   */
  @Override
  public final Object visit(final MockClassTerm term) {
    TypeLiteral typeLiteral = typeConverter.toTypeLiteral(term.getType(), true);
    MethodInvocation invocation = mockingHelper.buildMockStatic(typeLiteral);

    Name mockitoStatic = nameResolver.qualifiedTypeName(new ClassName("org.mockito", "MockedStatic"));
    SimpleType type = ast.newSimpleType(mockitoStatic);
    ParameterizedType mockedStaticType = ast.newParameterizedType(type);
    mockedStaticType.typeArguments().add(typeConverter.toFullType(term.getType()));

    String name = "mock" + TypeTerms.getTypeName(term.getType());
    String free = nameGenerator.unique(name);
    SimpleName theMock = ast.newSimpleName(free);
    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
    fragment.setName(theMock);
    fragment.setInitializer(invocation);
    VariableDeclarationExpression declaration = ast.newVariableDeclarationExpression(fragment);
    declaration.setType(mockedStaticType);

    statementWriter.addTryResource(term, theMock, declaration);

    return null;
  }

  /**
   * Class.forName is not called: the first argument must be an ImmediateExpression holding a
   * String, or the casts throw, and the named type becomes a class literal. For "java.util.List"
   * this declares a variable holding List.class with type Class<List>.
   */
  @Override
  public final Object visit(StaticMethodExpression step) {
    // Special case for Class.forName()
    if (step.isClassForName()) {
      String requestedClassName = (String) ((ImmediateExpression) step.getArguments().get(0)).getRawValue();
      TypeDescriptor2 requestedType =
          typeRegistry.resolveType(
              ReflectionUtils2.toWrapperDescriptor(requestedClassName));
      TypeLiteral literal = typeConverter.toTypeLiteral(requestedType, true);
      TypeDescriptor2 result = new ClassTypeTerm(Class.class, requestedType);
      statementWriter.declareVariableOfGenericType(literal, result, step, false);
      return null;
    }

    // Ordinary static calls are qualified with the declaring class's raw name, and that class type
    // is the caller used for argument casts.
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    ClassTypeTerm callDeclaringClass = step.getMethod().getDeclaringType();
    methodInvocation.setExpression(nameResolver.typeName(callDeclaringClass.getRawClass()));
    fillInvocation(methodInvocation, step, callDeclaringClass);
    return null;
  }

  /**
   * The receiver expression is parenthesized before it qualifies the call, and the receiver's
   * static type is the caller used for argument casts.
   */
  @Override
  public final Object visit(final InstanceMethodExpression step) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    methodInvocation.setExpression(
        nodeFactory.parenthesize(statementWriter.getExpression(step.getReceiver())));
    fillInvocation(methodInvocation, step, step.getReceiver().getType());
    return null;
  }

  @Override
  public final Object visit(final ConstructorExpression call) {
    // Arguments are built and cast first, with a null caller. For a non-static member class the
    // first argument is the enclosing instance, so [outer, x] becomes outer.new Inner(x) using the
    // bare simple name without type arguments. Other classes use the full type with the diamond
    // operator, as in new Box<>(x).
    ClassInstanceCreation constructorCall = ast.newClassInstanceCreation();
    List<Expression> arguments = argumentsFor(call, null);

    boolean isInnerClass = TypeTerms.isMemberClass(call.getType()) && !TypeTerms.isStaticMemberClass(call.getType());
    if (isInnerClass) {
      // Inner class constructors are called on a qualifier (foo.new Inner()).
      // Hence we must inline the first argument as the expression and use pure type name without type arguments.
      constructorCall.setExpression(nodeFactory.parenthesize(arguments.get(0)));
      constructorCall.setType(ast.newSimpleType(ast.newSimpleName(TypeTerms.getTypeName(call.getType()))));
    } else {
      constructorCall.setType(
              nodeFactory.copySubtree(
                  typeConverter.toTypeWithStyle(
                      call.getType(), AstFactory.TypeStyle.USE_DIAMOND_OPERATOR)));
    }
    // The enclosing instance is removed only after it was placed as the qualifier, so the
    // remaining list holds just the constructor's own arguments.
    if (isInnerClass) {
      // The first argument is the enclosing instance, not the actual inner class constructor
      // argument.
      arguments.remove(0);
    }
    constructorCall.arguments().addAll(arguments);
    // As for method calls, only the last act step gets the expected-throws wrapper when
    // expectedException is set.
    if (expectedException != null && call == assertionSteps.get(assertionSteps.size() - 1)) {
      addCallAssertion(constructorCall, call);
    } else if (assertionSteps.contains(call) && throwsNone) {
      // Oracle assertion.
      addResultAssertion(constructorCall, call);
    } else {
      // A constructor call always yields an object, so without a wrapper it is declared as a
      // variable.
      statementWriter.declareVariable(constructorCall, call, true);
    }
    return null;
  }

  @Override
  public final Object visit(ImmediateExpression step) {
    // Primitives become literals, non-null boxed values Wrapper.valueOf(literal) such as
    // Long.valueOf(3L), non-null enums a qualified constant such as Color.RED, and non-null
    // strings go through textBlockFor; anything else must be null and becomes the null literal.
    TypeDescriptor2 type = step.getType();
    final Expression immediate;

    if (TypeTerms.isPrimitive(type)) {
      immediate = literalFor(type, step.getRawValue());
    } else if (TypeTerms.isBoxed(type) && !step.isNull()) {
      Expression primitiveLiteral = literalFor(TypeHelper.unboxType(type), step.getRawValue());
      assert type instanceof ClassTypeTerm
          : "primitive objects should be represented by ClassTypeTerm, got " + type;
      immediate = nodeFactory.buildInvocation(
          nameResolver.typeName(((ClassTypeTerm) type).getRawClass()),
          "valueOf", false, primitiveLiteral);
    } else if (TypeTerms.isEnum(type) && !step.isNull()) {
      String name = ((EnumValue) step.getRawValue()).getName();
      assert type instanceof ClassTypeTerm
          : "enums should be represented by ClassTypeTerm, got " + type;
      immediate =
          ast.newQualifiedName(
              nameResolver.typeName(((ClassTypeTerm) type).getRawClass()), ast.newSimpleName(name));
    } else if (type.equals(TypeTerms.stringType) && !step.isNull()) {
      immediate = textBlockFor((String) step.getRawValue());
    } else {
      assert step.isNull()
          : "Immediate step must be primitive, enum, string, or null, but was: " + step;
      immediate = ast.newNullLiteral();
    }
    statementWriter.declareVariable(immediate, step, false);
    return null;
  }

  @Override
  public final Object visit(GetBeanExpression step) {
    // The injection strategy decides how the bean named in the step is referenced; the result is
    // declared as a variable.
    Expression bean =
        frameworkConverter.createBeanReference(ast, step.getType(), step.getBeanName());
    statementWriter.declareVariable(bean, step, false);
    return null;
  }

  /**
   * Instance field write: target.field = value, with the target taken from its step's recorded
   * expression.
   */
  @Override
  public final Object visit(FieldPutTerm term) {
    addFieldWrite(statementWriter.getExpression(term.getTarget()), term.getFieldName(),
                  term.getValue(), term);
    return null;
  }

  /**
   * Instance field read: declares a variable initialised with target.field.
   */
  @Override
  public final Object visit(FieldAccessStep step) {
    addFieldRead(statementWriter.getExpression(step.getTarget()), step.getFieldName(), step);
    return null;
  }

  /**
   * The cast is only recorded as the step's expression, with no variable declared, so it appears
   * inline where the step is used; visit(ArrayStore), visit(ArrayLiteral) and visit(ArrayLength)
   * depend on this when they find a CastExpression and take its operand.
   */
  @Override
  public final Object visit(CastExpression2 step) {
    CastExpression cast =
        typeConverter.castExpression(
            statementWriter.getExpression(step.getOperand()), step.getType());
    statementWriter.recordExpression(cast, step);
    return null;
  }

  /**
   * An inverted step produces assertNotSame, otherwise assertSame.
   */
  @Override
  public final Object visit(AssertSame assertSame) {
    String methodName = (assertSame.isInverted() ? "assertNotSame" : "assertSame");
    addAssertionCall(assertSame, methodName);
    return null;
  }

  /**
   * Written exactly like an instance method call, including the act-step wrappers chosen in
   * fillInvocation.
   */
  @Override
  public final Object visit(AssertInvoke assertInvoke) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    methodInvocation.setExpression(
        nodeFactory.parenthesize(statementWriter.getExpression(assertInvoke.getReceiver())));
    fillInvocation(methodInvocation, assertInvoke, assertInvoke.getReceiver().getType());
    return null;
  }

  /**
   * Builds assertTrue(target instanceof T), or assertFalse for a negated step; the negation lives
   * in the method name, not in the flag passed to addAssertion.
   */
  @Override
  public final Object visit(AssertInstanceOf assertInstanceOf) {
    InstanceofExpression expression = ast.newInstanceofExpression();
    expression.setLeftOperand(statementWriter.getExpression(assertInstanceOf.getTarget()));
    expression.setRightOperand(typeConverter.toFullType(assertInstanceOf.getType()));
    boolean negated = assertInstanceOf.isNegated();
    final String methodName = negated ? "assertFalse" : "assertTrue";
    addAssertion(assertInstanceOf, methodName,
                 false, assertInstanceOf.getMessage(), expression);
    return null;
  }

  @Override
  public final Object visit(AssertEquals assertEquals) {
    // Is the second operand a call to equals?
    boolean isEqualsCall = false;
    // Only an InstanceMethodExpression whose signature matches NameAndDescriptor.EQUALS triggers
    // the rewrite below.
    Step second = assertEquals.getActual();
    if (second instanceof InstanceMethodExpression) {
      MethodSignature signature =
          MethodSignature.fromExecutable(((InstanceMethodExpression) second).getMethod().getExecutable());
      isEqualsCall = NameAndDescriptor.EQUALS.matches(signature);
    }

    if (isEqualsCall) {
      // Assert on the receiver and the argument of the equals call instead.
      Expression expected = statementWriter.getExpression(assertEquals.getExpected());
      assert expected instanceof BooleanLiteral
          : "comparing the result of a call to equals method to a non-Boolean value";
      Step object = ((InstanceMethodExpression) assertEquals.getActual()).getReceiver();
      Expression objectRef = statementWriter.getExpression(object);
      Step ref = ((InstanceMethodExpression) assertEquals.getActual()).getArguments().get(0);
      Expression otherRef = statementWriter.getExpression(ref);
      // The XOR picks the form: expected true gives assertEquals(a, b), expected false gives
      // assertNotEquals(a, b), and an inverted step swaps them, so expected false with inversion
      // gives assertEquals again.
      boolean useEquals = ((BooleanLiteral) expected).booleanValue() ^ assertEquals.isInverted();
      addAssertion(assertEquals,
                   useEquals ? "assertEquals" : "assertNotEquals",
                   false, assertEquals.getMessage(),
                   objectRef, otherRef);
    } else {
      // Try to use less general assertion methods when possible, e.g. for null,
      // true or false.
      if (assertEquals.isInverted()) {
        // Negated
        Expression expected = statementWriter.getExpression(assertEquals.getExpected());
        Expression actual = statementWriter.getExpression(assertEquals.getActual());
        // unwrapCast lets a cast null such as (String) null count as null, which gives
        // assertNotNull(actual).
        if (AstNodeFactory.unwrapCast(expected) instanceof NullLiteral) {
          addAssertion(assertEquals, "assertNotNull", false, assertEquals.getMessage(), actual);
        } else {
          addAssertion(assertEquals, "assertNotEquals",
                       false, assertEquals.getMessage(), expected, actual);
        }
      } else {
        Expression expected = statementWriter.getExpression(assertEquals.getExpected());
        Expression actual = statementWriter.getExpression(assertEquals.getActual());
        TypeDescriptor2 type = assertEquals.getExpected().getType();
        // A boolean literal is checked without unwrapping casts: expected true gives
        // assertTrue(actual) and false gives assertFalse(actual).
        if (expected instanceof BooleanLiteral) {
          final String what = ((BooleanLiteral) expected).booleanValue()
              ? "assertTrue" : "assertFalse";
          addAssertion(assertEquals, what,
                       false, assertEquals.getMessage(), actual);
        } else if (AstNodeFactory.unwrapCast(expected) instanceof NullLiteral) {
          addAssertion(assertEquals, "assertNull", false, assertEquals.getMessage(), actual);
        } else if ((type.equals(TypeTerms.doubleType) || type.equals(TypeTerms.floatType))
            && config.usesRules()) {
          // Floating point values get a zero delta
          NumberLiteral delta = ast.newNumberLiteral(
              type.equals(TypeTerms.floatType) ? "0.0f" : "0.0");
          // Taken only for double or float values and frameworks whose usesRules() is true,
          // writing assertEquals(expected, actual, 0.0), or 0.0f for floats; every other case goes
          // to translateEquality.
          addAssertion(assertEquals, "assertEquals", false, assertEquals.getMessage(),
                       expected, actual, delta);
        } else {
          translateEquality(assertEquals);
        }
      }
    }
    return null;
  }

  @Override
  public final Object visit(AssertArrayEquals arrayEquals) {
    // Inverted array comparisons are rejected with a RuntimeException. Actual values of type
    // float[] or double[] get a zero delta of 0.0f or 0.0; all other arrays use the two-operand
    // form.
    if (arrayEquals.isInverted()) {
      throw new RuntimeException("assertArrayEquals step must not have negation flag set");
    }
    final Optional<String> delta;
    if (arrayEquals.getActual().getType().matchesClass((Predicate<Class<?>>) float[].class::equals)) {
      delta = Optional.of("0.0f");
    } else if (arrayEquals.getActual().getType().matchesClass((Predicate<Class<?>>) double[].class::equals)) {
      delta = Optional.of("0.0");
    } else {
      delta = Optional.empty();
    }
    if (delta.isPresent()) {
      addAssertion(arrayEquals,
                   "assertArrayEquals", false, arrayEquals.getMessage(),
                   statementWriter.getExpression(arrayEquals.getExpected()),
                   statementWriter.getExpression(arrayEquals.getActual()),
                   ast.newNumberLiteral(delta.get()));
    } else {
      addAssertionCall(arrayEquals, "assertArrayEquals");
    }
    return null;
  }

  @Override
  public final Object visit(ArrayStore arrayStore) {
    // Writes array[index] = value. A cast around the stored value is dropped when it wraps the
    // null literal or when the value's type already equals the element type, so (String) null
    // stored into a String[] is written as null; the inner expression is copied because it still
    // belongs to the cast.
    ArrayAccess arrayAccess = ast.newArrayAccess();
    arrayAccess.setArray(statementWriter.getExpression(arrayStore.getArray()));
    arrayAccess.setIndex(statementWriter.getExpression(arrayStore.getIndex()));

    Assignment assignment = ast.newAssignment();
    assignment.setLeftHandSide(arrayAccess);

    Expression value = statementWriter.getExpression(arrayStore.getValue());
    TypeDescriptor2 componentType = TypeTerms.getElementType(arrayStore.getArray().getType());
    // Drop the cast of a stored null or of a value of the element type.
    if (value instanceof CastExpression) {
      Expression expr = ((CastExpression) value).getExpression();
      if (expr instanceof NullLiteral
          || componentType.equals(arrayStore.getValue().getType())) {
        value = nodeFactory.copySubtree(((CastExpression) value).getExpression());
      }
    }

    assignment.setRightHandSide(value);
    statementWriter.addExpressionStatement(assignment, arrayStore);
    return null;
  }

  @Override
  public final Object visit(ArrayLoad arrayLoad) {
    // The loaded element is declared with the array's component type as the variable type.
    ArrayAccess arrayAccess = ast.newArrayAccess();
    arrayAccess.setArray(statementWriter.getExpression(arrayLoad.getArray()));
    arrayAccess.setIndex(statementWriter.getExpression(arrayLoad.getIndex()));

    statementWriter.declareVariableOfGenericType(arrayAccess,
                                                 TypeTerms.getComponentType(arrayLoad.getArray().getType()),
                                                 arrayLoad, false);
    return null;
  }

  @Override
  public final Object visit(ArrayLiteral arrayLiteral) {
    // An array literal in a solo group is skipped when evaluate yields true or no answer, leaving
    // argumentsFor to pass its elements directly. Otherwise it is declared as new T[] { ... } with
    // one top-level cast stripped from each element.
    StepGroup group = signatureLookup.getGroup(arrayLiteral);
    if (group != null && group.isSolo()
        && signatureLookup.evaluate(arrayLiteral, settings).orElse(Boolean.TRUE)) {
      // Not declared here; the elements are passed as variadic arguments.
      return null;
    }

    ArrayCreation create = typeConverter.createArray(arrayLiteral.getType());
    ArrayInitializer initializer = ast.newArrayInitializer();
    for (Step element : arrayLiteral.getElements()) {
      Expression expression = statementWriter.getExpression(element);
      if (expression instanceof CastExpression) {
        expression = nodeFactory.copySubtree(((CastExpression) expression).getExpression());
      }
      initializer.expressions().add(expression);
    }
    create.setInitializer(initializer);
    statementWriter.declareVariable(create, arrayLiteral, false);
    return null;
  }

  @Override
  public final Object visit(ArrayLength arrayLength) {
    // When the array step is a cast whose operand already has an array type, the length is read
    // from the expression inside the cast: ((Object[]) arr).length becomes arr.length. This
    // expects the cast step's expression to be the CastExpression recorded by
    // visit(CastExpression2). The result is declared as an int.
    Step array = arrayLength.getArray();
    Expression expression = statementWriter.getExpression(array);

    if (array instanceof CastExpression2
        && TypeTerms.isArrayType(
        ((CastExpression2) array).getOperand().getType())) {
      // Use the array without the cast.
      expression = nodeFactory.copySubtree(((CastExpression) expression).getExpression());
    }
    FieldAccess length = nodeFactory.newFieldAccess(expression, "length");
    PrimitiveType intType = ast.newPrimitiveType(PrimitiveType.INT);
    statementWriter.declareTypedResultVariable(length, intType, arrayLength, false);
    return null;
  }

  @Override
  public final Object visit(NewArray newArray) {
    // Declares new T[size], with the dimension taken from the size step's expression.
    ArrayCreation arrayCreation = typeConverter.createArray(newArray.getType());
    Expression dimension = statementWriter.getExpression(newArray.getSize());
    arrayCreation.dimensions().add(dimension);
    statementWriter.declareVariable(arrayCreation, newArray, true);
    return null;
  }

  /**
   * Fallback for any step kind without its own overload here; it throws, naming the step kind.
   */
  @Override
  protected final Object visit(Step step) {
    throw new RuntimeException("Step type " + step.getKind() + " not handled yet");
  }
}
