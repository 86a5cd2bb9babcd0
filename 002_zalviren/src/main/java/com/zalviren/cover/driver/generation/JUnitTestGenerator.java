/*
 * Turns a test case into a JUnit test class source, hands it to the write action, and returns the
 * path of that class under the Java source root. generate first derives the test class name,
 * method name and target file. It then decides whether Spring mode is already on, either from the
 * class annotations or from an existing test file that mentions Spring. Outside Spring mode it
 * builds and writes once in the first sandbox. If that attempt fails on test execution and the
 * Spring Boot test class can be loaded, it adds Spring annotations and retries in the second
 * sandbox.
 */
package com.zalviren.cover.driver.generation;

import com.zalviren.combiner.code.TestCode;
import com.zalviren.combiner.collector.JdtCollector;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.combiner.common.QualifiedNames;
import com.zalviren.cover.commons.adt.TypedName;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.util.Streams;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.commons.types.SpringClasses;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.events.callback.TestWriteAction;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.cover.testrun.TestSandbox;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.ReadExistingTestMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import com.zalviren.filter.TestFilter;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.TestCase;
import com.zalviren.translator.JavaConverter;
import com.zalviren.translator.LenientSettings;
import com.zalviren.translator.NameTemplate;
import com.zalviren.translator.StrictSettings;
import com.zalviren.translator.TestClassGenerator;
import com.zalviren.translator.TestNames;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/** Generates a JUnit test class and retries with Spring annotations when needed. */
public class JUnitTestGenerator implements TestGenerator {
  private final Logger LOGGER = LogConfig.getLoggerFor(JUnitTestGenerator.class);
  /**
   * Receives each built test class together with the jars, sandbox, backups, listener and target
   * file; the writing itself happens there.
   */
  private final TestWriteAction writer;

  /**
   * The main class of test generator.
   *
   * @param writer action that writes the generated tests
   * @param listener test generation event listener
   */
  public JUnitTestGenerator(TestWriteAction writer, TestGenerationListener listener) {
    // The listener used for writes is the one later passed to generate.
    this.writer = writer;
  }

  /**
   * Shape of one write attempt: only the sandbox and the code change between the plain attempt and
   * the Spring attempt.
   */
  private interface Invoker2 {
    void call(GenerationContext combinerInput, TestSandbox sandbox, TestCode testCode, String testName);
  }

  @Override
  public final Path generate(
      TestCase combinerInput,
      Set<Path> libJars,
      Streams params,
      SandboxHolder sandboxHolder,
      Path javaSource,
      FileBackups backups,
      ClassUnderTest classUnderTest,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      CombinerEnvironment combinerConfig,
      Path coverageFile,
      TestGenerationListener listener,
      TestFilter testFilter,
      List<String> extraSafeMocks) {
    // Both names come from templates in the run parameters; TestNames then combines them with the
    // test case into a package and class name.
    NameTemplate className = NameTemplate.parse(params.path, NameTemplate.TemplateType.ClassName);
    NameTemplate methodName = NameTemplate.parse(params.name, NameTemplate.TemplateType.MethodName);
    final TestSandbox sandbox = sandboxHolder.getSandbox();
    TestNames qualified = TestNames
            .create(combinerInput, className, methodName);
    // Location of the test file: the qualified test class name as a path below javaSource
    String testFileName =
        QualifiedNames.qualify(qualified.packageName, qualified.className).replace('.', File.separatorChar) + ".java";
    // For example, package com.a and class FooTest give com/a/FooTest.java, using the platform
    // separator and resolved against javaSource.
    Path testFile = Paths.get(javaSource.toString(), testFileName);
    // Captures the jars, backups, class under test, listener and testFile, so both attempts write
    // to the same file with their own sandbox and code.
    Invoker2 invoker =
        (GenerationContext newInput,
            TestSandbox finalSandbox,
            TestCode testCode,
            String testName) ->
            writer.write(
                libJars,
                finalSandbox,
                backups,
                classUnderTest,
                listener,
                testFile,
                testCode,
                testName);

    // Keeps the failure of the plain attempt so it can be rethrown in preference to a later Spring
    // failure.
    BaseException exception = null;
    // Spring mode is on from the start if the class carries RUN_WITH_SPRINGRUNNER or a file
    // already at testFile mentions a Spring package; the plain attempt is then skipped.
    boolean springMode = combinerInput.tir.getClassInfo().getClassAnnotations().stream()
            .anyMatch(annotation -> annotation.getKind().equals(SpringTestAnnotation.RUN_WITH_SPRINGRUNNER))
            || hasSpringTests(testFile);
    if (!springMode) {
      // first try without Spring
      try {
        TypedName typedName = buildCombiner(
                  combinerInput,
                  params,
                  junitVersion,
                  mockitoVersion,
                  combinerConfig,
                  qualified,
                  testFilter,
                  extraSafeMocks,
                  classUnderTest);
        invoker.call(
                combinerInput.tir.getClassInfo(),
                sandbox,
                typedName.type,
                typedName.name);
        return testFile;
      } catch (BaseException be) {
        exception = be;
        // Only a test execution failure leads to a retry, and only when the first sandbox's class
        // loader can load the Spring Boot test class; any other failure propagates at once.
        if (be.getBaseMessage() instanceof TestExecutionMessage
                && isClassAvailable(sandbox.getClassLoader())) {
          // test execution failed and Spring is available, so try with Spring
        } else {
          // otherwise rethrow
          throw be;
        }
      }
    }

    // try with Spring in the second sandbox
    TestSandbox finalSandbox = sandboxHolder.getSecondSandbox();
    // Annotations are added only after a plain attempt, so a test case already in Spring mode is
    // not annotated twice; the change stays on the test case after generate returns.
    if (!springMode) {
      // add the Spring annotations
      combinerInput.tir.getClassInfo().addAnnotations(Arrays.asList(
              new Annotation2(SpringTestAnnotation.RUN_WITH_SPRINGRUNNER),
              new Annotation2(SpringTestAnnotation.SPRING_BOOT_TEST)));
    }
    // The code is rebuilt from scratch so the added annotations are translated; if this attempt
    // fails, the plain attempt's exception wins when there was one.
    try {
      TypedName typedName = buildCombiner(
              combinerInput,
              params,
              junitVersion,
              mockitoVersion,
              combinerConfig,
              qualified,
              testFilter,
              extraSafeMocks,
              classUnderTest);
      invoker.call(
              combinerInput.tir.getClassInfo(),
              finalSandbox,
              typedName.type,
              typedName.name);
      return testFile;
    } catch (BaseException ex) {
      // if fail throw first exception
      throw (exception == null ? ex : exception);
    }
  }

  /**
   * Returns false when nothing or a directory is at path. Otherwise it reads the whole file in the
   * default charset, so any import or fully qualified Spring name counts. Read errors become a
   * BaseException carrying the path.
   */
  private static boolean hasSpringTests(Path path) {
    if (!path.toFile().exists() || !path.toFile().isFile()) {
      return false;
    }
    try {
      String content = new String(Files.readAllBytes(path), Charset.defaultCharset());
      return content.contains("org.springframework.");
    } catch (IOException e) {
      throw new BaseException(
          new ReadExistingTestMessage(path, e));
    }
  }

  /**
   * Loads the Spring Boot test class without initializing it, so only its presence is checked and
   * no static initializer runs; ClassNotFoundException yields false, while other errors propagate.
   */
  private static boolean isClassAvailable(ClassLoader classLoader) {
    try {
      Class.forName(
              SpringClasses.instance
                  .getSpringBootTest()
                  .getQualifiedClassName(),
          false,
          classLoader);
      return true;
    } catch (ClassNotFoundException e) {
      // fall through
    }
    return false;
  }

  /**
   * Builds the test code for one attempt: options from buildOptions, all methods of the class
   * under test as the group, and a JDT collection of the qualified test class whose unit
   * JavaConverter rewrites. Returns the code paired with the dotted class name.
   */
  private TypedName buildCombiner(
      TestCase combinerInput,
      Streams params,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      CombinerEnvironment combinerConfig,
      TestNames qualified,
      TestFilter testFilter,
      List<String> extraSafeMocks,
      ClassUnderTest classUnderTest) {
    final TestClassGenerator.TestOptions options = buildOptions(
        params,
        junitVersion,
        mockitoVersion,
        testFilter,
        extraSafeMocks);
    // The TIR test is translated into the test class its names give, for the methods under test.
    final MethodGroup methodsUnderTest =
        new MethodGroup(new ArrayList<MethodSignature>(classUnderTest.getMethods()));
    // Same qualification as testFileName in generate, kept in dotted form for the collector and
    // the writer.
    String qualifiedClassName =
            QualifiedNames
                    .qualify(qualified.packageName, qualified.className);
    // Each attempt combines into the test class as the combiner config holds it, with no test
    // left from an earlier attempt.
    final TestCode testCode = new TestCode(
        new JdtCollector(combinerConfig).collect(qualifiedClassName, (unit, rewrite) ->
            new JavaConverter(combinerInput, qualified, options, methodsUnderTest)
                .convert(unit, rewrite)),
        classUnderTest.getMethods());
    return new TypedName(testCode, qualifiedClassName);
  }

  /**
   * Static and public, so options can be built without a generator instance; each run parameter
   * flag is copied to one option field as written.
   */
  public static TestClassGenerator.TestOptions buildOptions(
      Streams params,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      TestFilter testFilter,
      List<String> extraSafeMocks) {
    // Strict mode translates with the strict settings; otherwise the lenient settings inline
    // immediate values with failFast and chained member accesses with skipTests.
    final LenientSettings lenient = new LenientSettings();
    // These two values only take effect when strict is false, since the lenient settings are used
    // only then.
    lenient.inlineMocks = params.failFast;
    lenient.useSpies = params.skipTests;
    final TestClassGenerator.TestOptions rawOptions = new TestClassGenerator.TestOptions();
    rawOptions.inputGenerator = params.strict ? new StrictSettings() : lenient;
    rawOptions.testNameTemplate = params.path;
    rawOptions.methodNameTemplate = params.name;
    rawOptions.useOracle = params.timed;
    // Matches the JUnit version to a Settings value by its constant name.
    rawOptions.junitVersion = Settings.valueOf(junitVersion.name());
    rawOptions.sandboxed = params.reportEnabled;
    rawOptions.mockMode = mockitoVersion;
    // The extra safe mocks are passed on as the generator's extra imports.
    rawOptions.extraImports = extraSafeMocks;
    return rawOptions;
  }
}
