/*
 * Produces the source text of a test class for one TestCase: the static generate fills default
 * TestOptions with the requested JUnit settings, runs the private generate into a StringWriter and
 * returns its contents. The private generate parses the class and method name templates, derives
 * the test names, rebuilds options from the configured ones, collects the methods the class under
 * test declares, and hands all of this to a JavaConverter. A TestCaseCombiner from the
 * lexicographic CombinerFactory then assembles the converted code under the legacy type's package
 * and the converter's test name, and the result goes to the writer.
 */
package com.zalviren.translator;

import com.zalviren.combiner.combination.CombinerFactory;
import com.zalviren.combiner.combination.TestCaseCombiner;
import com.zalviren.combiner.order.LexicographicParser;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

public final class TestClassGenerator {

  public static enum TestOrder {
    LEXICOGRAPHIC,
    CLASS_UNDER_TEST,
  }

  /** Options for generating a test class. */
  public final static class TestOptions {
    public String testNameTemplate;
    public String methodNameTemplate;
    public Settings inputGenerator;
    public com.zalviren.cover.commons.framework.Settings junitVersion;
    public TestOrder order;
    public boolean useOracle;
    public boolean expectExceptions;
    public boolean includeComments;
    public boolean sandboxed;
    public com.zalviren.cover.commons.mockito.MockitoVersion mockMode;
    public ExportOptions outputFlags;
    public List<String> extraImports;
    @Nullable public ProtoConverters metaInfo;

    public TestOptions() {
      // Defaults are test class "${CLASS_NAME}Test", methods
      // "test${INNER_CLASS_NAME}${METHOD_NAME}", lexicographic order, oracle off, exceptions
      // expected, comments off, sandboxed, an empty mutable import list and no meta info
      // converters.
      this(
          "${CLASS_NAME}Test",
          "test${INNER_CLASS_NAME}${METHOD_NAME}",
          new StrictSettings(),
          com.zalviren.cover.commons.framework.Settings.JUnit4point7to12,
          TestOrder.LEXICOGRAPHIC,
          false,
          true,
          false,
          true,
          com.zalviren.cover.commons.mockito.MockitoVersion.DEFAULT,
          new ExportOptions(true, false, false, false, false),
          new ArrayList<>(),
          null // Meta Info converters
          );
    }

    private TestOptions(
        String testNameTemplate,
        String methodNameTemplate,
        Settings inputGenerator,
        com.zalviren.cover.commons.framework.Settings junitVersion,
        TestOrder order,
        boolean useOracle,
        boolean expectExceptions,
        boolean includeComments,
        boolean sandboxed,
        com.zalviren.cover.commons.mockito.MockitoVersion mockMode,
        ExportOptions outputFlags,
        List<String> extraImports,
        @Nullable ProtoConverters metaInfo) {
      this.testNameTemplate = testNameTemplate;
      this.methodNameTemplate = methodNameTemplate;
      this.inputGenerator = inputGenerator;
      this.junitVersion = junitVersion;
      this.order = order;
      this.useOracle = useOracle;
      this.expectExceptions = expectExceptions;
      this.includeComments = includeComments;
      this.sandboxed = sandboxed;
      this.mockMode = mockMode;
      this.outputFlags = outputFlags;
      this.extraImports = extraImports;
      this.metaInfo = metaInfo;
    }

    /**
     * Only inputGenerator gets its own copy() call; extraImports, outputFlags and metaInfo are the
     * same objects as in this instance, so changes to them show in both.
     */
    public final TestOptions copy() {
      return new TestOptions(
          this.testNameTemplate,
          this.methodNameTemplate,
          this.inputGenerator.copy(),
          this.junitVersion,
          this.order,
          this.useOracle,
          this.expectExceptions,
          this.includeComments,
          this.sandboxed,
          this.mockMode,
          this.outputFlags,
          this.extraImports,
          this.metaInfo);
    }
  }

  private final TestOptions options;
  private final CombinerFactory combiner;
  private final Writer writer;
  private final ExportOptions outputFlags;

  private TestClassGenerator(TestOptions options, Writer writer, ExportOptions outputFlags) {
    this.options = options;
    // A null writer fails here rather than later, when the generated code is written.
    this.writer = Objects.requireNonNull(writer);
    switch (options.order) {
      case LEXICOGRAPHIC:
        // The combiner factory is fixed per generator by the order option and is reused for every
        // call of the private generate.
        this.combiner = new CombinerFactory(new LexicographicParser<>());
        break;
      case CLASS_UNDER_TEST:
        throw new UnsupportedOperationException("Unimplemented");
      default:
        throw new AssertionError("Unsupported test order " + options.order);
    }

    this.outputFlags = outputFlags;
  }

  public static String generate(com.zalviren.cover.commons.framework.Settings junitVersion, TestCase testCase) {
    StringWriter sw = new StringWriter();
    TestOptions testOptions = new TestOptions();
    testOptions.junitVersion = junitVersion;
    TestClassGenerator testClassGenerator =
        new TestClassGenerator(
            testOptions, sw, new ExportOptions(true, false, false, false, false));
    // The private generate writes into sw, so once it returns sw holds the complete generated
    // source.
    testClassGenerator.generate(testCase);

    sw.flush();

    return sw.toString();
  }

  @SneakyThrows
  private void generate(TestCase testCase) {

    NameTemplate classNameTemplate =
        NameTemplate.parse(options.testNameTemplate, NameTemplate.TemplateType.ClassName);

    NameTemplate methodNameTemplate =
        NameTemplate.parse(options.methodNameTemplate, NameTemplate.TemplateType.MethodName);

    TestNames testNames = TestNames.create(testCase, classNameTemplate, methodNameTemplate);

    Tir tir = testCase.tir;

    Settings inputGenerator = options.inputGenerator;
    boolean expectExceptions = options.expectExceptions;
    boolean includeComments = options.includeComments;
    boolean useOracle = options.useOracle;
    boolean sandboxed = options.sandboxed;
    com.zalviren.cover.commons.framework.Settings junitVersion = options.junitVersion;
    com.zalviren.cover.commons.mockito.MockitoVersion mockMode = options.mockMode;

    // Built fresh rather than copied, so the name templates, order, extraImports and metaInfo here
    // keep their TestOptions defaults, while the fields set below come from this generator.
    TestOptions testOptions = new TestOptions();
    // A skeleton TIR always uses StrictSettings and expects exceptions, whatever the options say.
    testOptions.inputGenerator = tir.isSkeleton() ? new StrictSettings() : inputGenerator;
    testOptions.expectExceptions = tir.isSkeleton() || expectExceptions;
    testOptions.useOracle = useOracle;
    testOptions.junitVersion = junitVersion;
    testOptions.includeComments = includeComments;
    testOptions.sandboxed = sandboxed;
    testOptions.mockMode = mockMode;
    testOptions.outputFlags = this.outputFlags;

    // The methods the class under test declares itself (a method group holds one class).
    Class<?> classUnderTest = testCase.tir.getMutType().getDefiningType().getRawClass();
    // Keeps only the signatures whose className equals the class under test's name and drops any
    // that allOf reports for other classes.
    MethodGroup mut =
        new MethodGroup(MethodSignature.allOf(classUnderTest).stream()
            .filter(method -> method.className.equals(classUnderTest.getName()))
            .collect(Collectors.toList()));

    JavaConverter converter =
        new JavaConverter(testCase, testNames, testOptions, mut);

    // This is the package of the legacy type's defining class; joined with the converter's test
    // name, it forms the fully qualified name passed to combine.
    String testClassPackage =
        ClassNames.getPackageName(testCase.tir.getLegacyType().getDefiningType().getRawClass().getName());

    String testClassName = converter.getTestName();

    TestCaseCombiner combiner =
        this.combiner.createCombiner("");
    // converter::convert supplies the test code, and getSource is read only after combine has run.
    combiner.combine(converter::convert, testClassPackage + "." + testClassName);
    String testCode = combiner.getSource();
    // The write runs while the thread is switched by switchToCodeUnderOurControl, and
    // try-with-resources closes the domain as soon as the write finishes, even if it throws.
    try (@SuppressWarnings("unused") TemporaryThreadDomain d = ExecutionContext.switchToCodeUnderOurControl()) {
      writer.write(testCode);
    }
  }
}
