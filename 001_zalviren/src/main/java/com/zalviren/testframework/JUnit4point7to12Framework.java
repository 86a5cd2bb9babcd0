package com.zalviren.testframework;

import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.TypeNameBuilder;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.mockito.MockitoVersion;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class JUnit4point7to12Framework implements TestFramework {
  private static final ClassName runWithAnnotation =
      new ClassName("org.junit.runner", "RunWith");

  private static ClassName testAnnotation = new ClassName("org.junit", "Test");

  private static final ClassName ignoreAnnotation =
      new ClassName("org.junit", "Ignore");
  @Nullable private final MockitoVersion mockitoVersion;

  public JUnit4point7to12Framework(@Nullable MockitoVersion mockitoVersion) {
    this.mockitoVersion = mockitoVersion;
  }

  @Override
  public final ClassName getTestAnnotation() {
    return testAnnotation;
  }

  @Override
  public final String getAssertionClassName() {
    return "org.junit.Assert";
  }

  @Override
  public Stream<String> getRequiredClasses(TypeDescriptor2 type) {
    // Besides the owner of the type, generated classes reference ExpectedException and Rule,
    // because createExceptionRuleField emits a @Rule ExpectedException field.
    return Stream.of(
        TypeTerms.getOwnerName(type),
        "org.junit.rules.ExpectedException",
        "org.junit.Rule");
  }


  @Override
  public final FieldDeclaration createTimeoutField(
      final AST ast, TypeNameBuilder factory) {

    // Builds the field "@Rule public Timeout timeout = new Timeout(10000);". JUnit's Timeout(int)
    // takes milliseconds, so each test gets 10 seconds.
    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
    fragment.setName(ast.newSimpleName("timeout"));
    Name ownerClassName = factory.qualifiedTypeName(new ClassName("org.junit.rules", "Timeout"));
    ClassInstanceCreation instanceCreation = ast.newClassInstanceCreation();
    instanceCreation.arguments().add(ast.newNumberLiteral("10000"));
    instanceCreation.setType(ast.newSimpleType(ownerClassName));
    fragment.setInitializer(instanceCreation);


    FieldDeclaration declaration = ast.newFieldDeclaration(fragment);
    // The name node is already attached as the type of the instance creation. A JDT node can have
    // only one parent, so reusing it here would throw, and a copy is needed.
    declaration.setType(ast.newSimpleType((Name) new AstNodeFactory(ast).copySubtree((ASTNode) ownerClassName)));
    MarkerAnnotation ruleAnnotation = ast.newMarkerAnnotation();
    Name ruleClassName = factory.qualifiedTypeName(new ClassName("org.junit", "Rule"));
    ruleAnnotation.setTypeName(ruleClassName);
    // The annotation is added before the keyword so the field prints as "@Rule public ...".
    declaration.modifiers().add(ruleAnnotation);
    // JUnit rejects @Rule fields that are not public. No static modifier is added, since an
    // instance rule is wanted.
    declaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    return declaration;
  }

  /**
   * Create and add an {@code ExpectedException} rule field to a test class.
   *
   * @param ast contains the {@code AST} that owns all created nodes.
   * @param typeNameBuilder builds the qualified type names used in the generated code.
   * @return an {@code ExpectedException} rule field declaration to be added a test class.
   */
  @Override
  public FieldDeclaration createExceptionRuleField(AST ast, TypeNameBuilder typeNameBuilder) {

    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
    fragment.setName(ast.newSimpleName("thrown"));
    Name ownerClassName =
        typeNameBuilder.qualifiedTypeName(new ClassName("org.junit.rules", "ExpectedException"));
    AstNodeFactory factory = new AstNodeFactory(ast);
    // The initializer is "ExpectedException.none()", which expects nothing until expect is called
    // inside a test.
    fragment.setInitializer(factory.buildInvocation(ownerClassName, "none", false));

    FieldDeclaration declaration = ast.newFieldDeclaration(fragment);
    // Copied for the same reason as in createTimeoutField: ownerClassName is already the receiver
    // of none().
    declaration.setType(ast.newSimpleType((Name) factory.copySubtree((ASTNode) ownerClassName)));
    MarkerAnnotation ruleAnnotation = ast.newMarkerAnnotation();
    Name ruleClassName = typeNameBuilder.qualifiedTypeName(new ClassName("org.junit", "Rule"));
    ruleAnnotation.setTypeName(ruleClassName);
    declaration.modifiers().add(ruleAnnotation);
    declaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    return declaration;
  }

  /**
   * <p>This is used during the creation of a test. If we have an exceptional expected
   *     outcome, we register on the {@code thrown} rule that the single statement being
   *     observed throws an exception of a specific type.
   *     </p>
   *
   * @param expr is the {@code Expression} that will be asserted to throw the expected
   *     {@code Exception}.
   * @param rawExceptionType is the raw {@code TypeLiteral} we are asserting the
   *     {@code Expression} will throw.
   * @param ast {@code AST} that owns all the newly created {@code MethodInvocation}s.
   * @param nameGenerator maps a method name to the {@code Name} by which it is called.
   * @return Stream of the {@code thrown.expect} invocation followed by {@code expr}.
   */
  @Override
  public Stream<Expression> wrapWithExpectedThrows(Expression expr,
                                                   TypeLiteral rawExceptionType,
                                                   AST ast,
                                                   Function<String, Name> nameGenerator)
  {
    AstNodeFactory factory = new AstNodeFactory(ast);
    // "thrown" must match the field name created in createExceptionRuleField. The expect call has
    // to come before the expression, because the rule only applies the expectation to exceptions
    // thrown after it is set. The expression stays a plain statement whose exception ends the test
    // and is matched by the rule.
    MethodInvocation expectInvocation = factory.buildInvocation(
      ast.newSimpleName("thrown"), "expect", false, rawExceptionType);
    return Stream.of(expectInvocation, expr);
  }

  @Override
  public final boolean usesRules() {
    return true;
  }

  @Override
  public final Optional<ClassName> getSupportAnnotation() {
    return Optional.of(ScanStrategy.INSTANCE.getSpringJUnit4ClassRunner());
  }

  @Override
  public final Optional<ClassName> findAnnotation(SpringTestAnnotation annotation) {
    // Only the annotation class is returned; any RunWith argument is not added here. Every other
    // annotation yields empty.
    switch (annotation) {
      case RUN_WITH_SPRINGRUNNER:
        return Optional.of(runWithAnnotation);
      case DISABLED:
        return Optional.of(ignoreAnnotation);
      default:
        break;
    }
    return Optional.empty();
  }

  @Override
  @Nullable
  public final Optional<MockitoVersion> getMockitoVersion() {
    // A null mockitoVersion gives an empty Optional.
    return Optional.ofNullable(mockitoVersion);
  }


  @Override
  public Settings getFrameworkType() {
    return Settings.JUnit4point7to12;
  }

  @Override
  public final boolean isJUnit4Style() {
    return true;
  }
}
