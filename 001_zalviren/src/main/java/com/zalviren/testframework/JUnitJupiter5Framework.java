package com.zalviren.testframework;

import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.TypeNameBuilder;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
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

/**
 * Test framework for JUnit Jupiter 5. It uses no rules: exceptions are checked with
 * Assertions.assertThrows and assertDoesNotThrow, and Spring tests use ExtendWith.
 */
public final class JUnitJupiter5Framework implements TestFramework {

  private static final ClassName extendWithAnnotation =
      new ClassName("org.junit.jupiter.api.extension", "ExtendWith");
  private static ClassName testAnnotation = new ClassName("org.junit.jupiter.api", "Test");

  static {
    new ClassName("org.junit.jupiter.params", "ParameterizedTest");
  }

  private static final ClassName disabledAnnotation =
      new ClassName("org.junit.jupiter.api", "Disabled");
  @Nullable private final MockitoVersion mockitoVersion;

  public JUnitJupiter5Framework(@Nullable MockitoVersion mockitoVersion) {
    this.mockitoVersion = mockitoVersion;
  }


  @Override
  public final ClassName getTestAnnotation() {
    return testAnnotation;
  }

  @Override
  public final String getAssertionClassName() {
    return "org.junit.jupiter.api.Assertions";
  }

  @Override
  public final Stream<String> getRequiredClasses(TypeDescriptor2 type) {
    // Only the owner of the type is listed, since no rule classes are referenced.
    return Stream.of(TypeTerms.getOwnerName(type));
  }

  @Override
  public final FieldDeclaration createTimeoutField(AST ast, TypeNameBuilder factory) {
    // Always throws. Callers must not ask this framework for a timeout field; usesRules returns
    // false here.
    throw new RuntimeException("Time outs are not supported for JUnit5.");
  }

  /**
   * JUnit5 Jupiter does not support Rules for checking throw properties of tests, so no rule
   * field is generated.
   *
   * @param ast contains the {@code AST} that owns all created nodes.
   * @param factory builds the qualified type names used in the generated code.
   *
   * @return null; we do not want to add an ExpectedException rule.
   */
  @Override
  public final FieldDeclaration createExceptionRuleField(AST ast, TypeNameBuilder factory) {
    return null;
  }

  /**
   * <p>This is used during the creation of a test. If we have an exceptional expected
   *     outcome, we assert that the single statement being observed throws an exception of a
   *     specific type.
   *     </p>
   *
   * <pre>
   * {@code Assertions.assertThrows(<exceptionType>.class, () -> <expr>)} </pre>
   *
   * @param expr is the {@code Expression} that will be asserted to throw the expected
   *     {@code Exception}.
   * @param exceptionType is the {@code TypeLiteral} we are asserting the {@code Expression} will
   *     throw
   * @param ast {@code AST} that owns all the newly created {@code MethodInvocation}s.
   * @param nameGenerator maps a method name to the {@code Name} by which it is called.
   * @return Stream containing the assertion expression as specified above.
   */
  @Override
  public final Stream<Expression> wrapWithExpectedThrows(final Expression expr,
                                                   final TypeLiteral exceptionType,
                                                   final AST ast,
                                                   final Function<String, Name> nameGenerator) {
    Name n = nameGenerator.apply("assertThrows");
    AstNodeFactory factory = new AstNodeFactory(ast);
    LambdaExpression lambda = ast.newLambdaExpression();
    // The expression becomes the lambda body, so it only runs inside assertThrows, which catches
    // and checks the exception. The result is a single expression.
    lambda.setBody(expr);

    return Stream.of(factory.buildInvocation(n, "assertThrows", false, exceptionType, lambda));
  }

  @Override
  public final Expression wrapWithNoThrowAssertion(Expression expr,
                                                   AST ast,
                                                   Function<String, Name> nameGenerator){
    // Overrides the interface default, which returns the expression unchanged. Here the expression
    // runs inside a lambda, so any exception is reported as an assertion failure rather than an
    // error.
    Name n = nameGenerator.apply("assertDoesNotThrow");
    AstNodeFactory factory = new AstNodeFactory(ast);
    LambdaExpression lambda = ast.newLambdaExpression();
    lambda.setBody(expr);

    return factory.buildInvocation(n, "assertDoesNotThrow", false, lambda);
  }

  @Override
  public final boolean usesRules() {
    return false;
  }

  @Override
  public final Optional<ClassName> getSupportAnnotation() {
    return Optional.of(ScanStrategy.INSTANCE.getSpringExtension());
  }

  @Override
  public final Optional<ClassName> findAnnotation(SpringTestAnnotation annotation) {
    switch (annotation) {
      case RUN_WITH_SPRINGRUNNER:
        // Only the annotation class is returned; any ExtendWith argument is not added here. Every
        // other annotation yields empty.
        return Optional.of(extendWithAnnotation);
      case DISABLED:
        return Optional.of(disabledAnnotation);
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
  public final Settings getFrameworkType() {
    return Settings.JUnitJupiter5;
  }

  @Override
  public final boolean isJUnit4Style() {
    return false;
  }
}
