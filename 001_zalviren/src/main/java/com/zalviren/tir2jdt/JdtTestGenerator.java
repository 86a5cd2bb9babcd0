package com.zalviren.tir2jdt;

import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.testframework.TestFramework;
import com.zalviren.translator.JavaConverter;
import com.zalviren.translator.NameTemplate;
import com.zalviren.translator.ProtoConverters;
import com.zalviren.translator.TestClassGenerator.TestOptions;
import com.zalviren.translator.TestNames;

import javax.annotation.Nullable;

/**
 * One generated test on its way from the test model to Java: names the test class it belongs to
 * and builds the test case (package, imports, test class with the test method) into the unit it is
 * combined into. The translation itself is handed in, e.g. a TIR test's
 * {@code translator.JavaConverter::convert}.
 */
public class JdtTestGenerator {

  private final String testPackage;

  private final String testClassName;

  private final TestCaseFactory translation;

  public JdtTestGenerator(
      final String testPackage, final String testClassName, final TestCaseFactory translation) {
    this.testPackage = testPackage;
    this.testClassName = testClassName;
    this.translation = translation;
  }

  /**
   * A generator that translates a TIR test of the target method with the translator's
   * {@link JavaConverter}, into the test class its names template gives (e.g. {@code CalcTest} in
   * the package of {@code com.example.Calc}).
   *
   * @param targetClass the class under test
   * @param targetMethod the method under test, name and descriptor (e.g. {@code add(II)I})
   * @param testCase the TIR test
   * @param options the translation options
   * @param mockStatics whether static methods may be mocked (no translator option takes it)
   * @param useOracle whether the test class gets a timeout field
   * @param includeComments whether the test is written as a skeleton
   * @param sandboxed whether imports are collected for the test
   * @param metaInfo the converters of the test's meta information, if any
   * @param testFramework the test framework (JUnit version and Mockito version) to write for
   */
  public JdtTestGenerator(
      final QualifiedName targetClass,
      final QualifiedName targetMethod,
      final com.zalviren.tir.TestCase testCase,
      final JdtOptions options,
      final boolean mockStatics,
      final boolean useOracle,
      final boolean includeComments,
      final boolean sandboxed,
      @Nullable final ProtoConverters metaInfo,
      final TestFramework testFramework) {
    this(
        testNames(testCase),
        testCase,
        testOptions(options, useOracle, includeComments, sandboxed, metaInfo, testFramework),
        methodUnderTest(targetClass, targetMethod));
  }

  private JdtTestGenerator(
      final TestNames names,
      final com.zalviren.tir.TestCase testCase,
      final TestOptions settings,
      final MethodGroup methodUnderTest) {
    // A converter is one-shot, so each build translates with a new one (from its own TIR copy).
    this(
        names.packageName,
        names.className,
        (unit, rewrite) ->
            new JavaConverter(testCase, names, settings, methodUnderTest).convert(unit, rewrite));
  }

  private static TestNames testNames(final com.zalviren.tir.TestCase testCase) {
    final TestOptions defaults = new TestOptions();
    return TestNames.create(
        testCase,
        NameTemplate.parse(defaults.testNameTemplate, NameTemplate.TemplateType.ClassName),
        NameTemplate.parse(defaults.methodNameTemplate, NameTemplate.TemplateType.MethodName));
  }

  private static TestOptions testOptions(
      final JdtOptions options,
      final boolean useOracle,
      final boolean includeComments,
      final boolean sandboxed,
      @Nullable final ProtoConverters metaInfo,
      final TestFramework testFramework) {
    final TestOptions settings = new TestOptions();
    settings.expectExceptions = options.generateExpectedExceptions;
    settings.useOracle = useOracle;
    settings.includeComments = includeComments;
    settings.sandboxed = sandboxed;
    settings.metaInfo = metaInfo;
    settings.junitVersion = testFramework.getFrameworkType();
    settings.mockMode = testFramework.getMockitoVersion().orElse(null);
    return settings;
  }

  // "add(II)I" of com.example.Calc gives the signature com.example.Calc.add:(II)I.
  private static MethodGroup methodUnderTest(
      final QualifiedName targetClass, final QualifiedName targetMethod) {
    final String method = targetMethod.getName();
    final int descriptor = method.indexOf('(');
    return new MethodGroup(
        MethodSignature.of(
            targetClass.getName(), method.substring(0, descriptor), method.substring(descriptor)));
  }

  public String getTestPackage() {
    return testPackage;
  }

  public String getTestClassName() {
    return testClassName;
  }

  /**
   * Builds the test case into the unit, with nodes of the unit's AST.
   */
  public TestCase build(final CompilationUnit unit, final ASTRewrite rewrite) {
    return translation.getTestCase(unit, rewrite);
  }
}
