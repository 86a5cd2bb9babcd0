package com.zalviren.testframework;

import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.TypeNameBuilder;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.TypeTerms;

import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class JUnit4point13Framework extends JUnit4point7to12Framework {

  public JUnit4point13Framework(@Nullable MockitoVersion mockitoVersion) {
    super(mockitoVersion);
  }

  @Override
  public final Stream<String> getRequiredClasses(TypeDescriptor2 type) {
    // Only the owner of the type is listed. The parent's ExpectedException and Rule entries are
    // dropped, matching createExceptionRuleField returning null here.
    return Stream.of(TypeTerms.getOwnerName(type));
  }

  /**
   * No Rule is used for checking the throw property of tests. Instead, we
   * wrap the single statement being checked in an {@code assertThrows} assertion in
   * {@link JUnit4point13Framework#wrapWithExpectedThrows(Expression, TypeLiteral, AST, Function)}
   *
   * @param ast contains the {@code AST} that owns all created nodes.
   * @param factory builds the qualified type names used in the generated code.
   * @return null; we do not want to add an {@code ExpectedException} rule.
   */
  @Override
  public final FieldDeclaration createExceptionRuleField(AST ast, TypeNameBuilder factory) {
    return null;
  }

  /**
   * <p>This is used during the creation of a test. If we have an exceptional expected
   * outcome, we assert that the single statement being observed throws an exception of a
   * specific type.
   *
   * <pre>
   * {@code Assert.assertThrows(<exceptionType>.class, () -> <expr>)} </pre>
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
  public final Stream<Expression> wrapWithExpectedThrows(Expression expr, TypeLiteral exceptionType, AST ast, Function<String, Name> nameGenerator) {
    Name n = nameGenerator.apply("assertThrows");
    AstNodeFactory factory = new AstNodeFactory(ast);
    LambdaExpression lambda = ast.newLambdaExpression();
    // The expression becomes the lambda body, so it only runs inside assertThrows, which catches
    // the exception. The result is one expression, where the parent yields an expect call followed
    // by the bare expression.
    lambda.setBody(expr);

    return Stream.of(factory.buildInvocation(n, "assertThrows", false, exceptionType, lambda));
  }

  @Override
  public final Settings getFrameworkType() {
    return Settings.JUnit4point13;
  }
}
