/*
 * Declares what the test generator asks of a test-framework flavour, and a factory that maps a
 * Settings value to one of three implementations, each holding the given Mockito version. Callers
 * read annotation names, the assertion class and the required imports. They then ask for rule
 * fields and for the expressions that check whether a call throws.
 */
package com.zalviren.testframework;

import com.zalviren.translator.TypeNameBuilder;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.mockito.MockitoVersion;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface TestFramework {

  /**
   * Any Settings value other than the three listed raises AssertionError; a null mockitoVersion is
   * allowed.
   */
  static TestFramework create(Settings framework, @Nullable MockitoVersion mockitoVersion) {
    switch (framework) {
      case JUnit4point7to12:
        return new JUnit4point7to12Framework(mockitoVersion);
      case JUnit4point13:
        return new JUnit4point13Framework(mockitoVersion);
      case JUnitJupiter5:
        return new JUnitJupiter5Framework(mockitoVersion);
      default:
        throw new AssertionError("Unknown test framework");
    }
  }

  ClassName getTestAnnotation();

  /**
   * The default wraps the single test annotation in a one-element stream.
   */
  default Stream<ClassName> getTestAnnotations() {
    return Stream.of(getTestAnnotation());
  }

  Stream<String> getRequiredClasses(TypeDescriptor2 type);

  String getAssertionClassName();

  Optional<ClassName> getSupportAnnotation();

  FieldDeclaration createTimeoutField(AST ast, TypeNameBuilder factory);

  FieldDeclaration createExceptionRuleField(AST ast, TypeNameBuilder factory);

  /**
   * The stream may hold several statements, such as a thrown.expect call followed by expr, or one
   * assertThrows call with expr inside a lambda.
   */
  Stream<Expression> wrapWithExpectedThrows(Expression expr, TypeLiteral exceptionType, AST ast, Function<String, Name> nameGenerator);

  /**
   * The default returns expr unchanged, so no assertion is added unless an implementation
   * overrides it.
   */
  default Expression wrapWithNoThrowAssertion(Expression expr, AST ast, Function<String, Name> nameGenerator){
    return expr;
  }

  boolean usesRules();

  Optional<ClassName> findAnnotation(SpringTestAnnotation annotation);

  Optional<MockitoVersion> getMockitoVersion();

  Settings getFrameworkType();

  boolean isJUnit4Style();

}
