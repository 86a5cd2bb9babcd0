package com.zalviren.cover.driver.generation;

import com.zalviren.codegen.CheckConfig;
import com.zalviren.codegen.NameValidation;
import com.zalviren.codegen.NamingPattern;
import com.zalviren.codegen.QualifiedTestName;
import com.zalviren.codegen.TestClassBuilder;
import com.zalviren.codegen.TestCodeGenerator;
import com.zalviren.combiner.api.API;
import com.zalviren.combiner.api.TestCode;
import com.zalviren.combiner.core.CombinerContext;
import com.zalviren.combiner.support.CombinerConfig;
import com.zalviren.combiner.support.Names;
import com.zalviren.cover.commons.adt.TypedName;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.h.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.util.Streams;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.commons.types.SpringClasses;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.events.callback.TestWriteAction;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.cover.testrun.TestSandbox;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.ReadExistingTestMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import com.zalviren.tir.Annotation;
import com.zalviren.tir.AnnotationType;
import com.zalviren.tir.CombinerInput;
import com.zalviren.tir.InputClass;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/** Generates a JUnit test class and retries with Spring annotations when needed. */
public class JUnitTestGenerator implements TestGenerator {
  private final Logger LOGGER = LogConfig.getLoggerFor(JUnitTestGenerator.class);
  private final TestWriteAction generator;

  /**
   * The main class of test generator.
   *
   * @param generator action that writes the generated tests
   * @param listener test generation event listener
   */
  public JUnitTestGenerator(TestWriteAction generator, TestGenerationListener listener) {
    this.generator = generator;
  }

  /**
   * Every argument except the input class, sandbox, code and name is fixed once in generate, so
   * both attempts write to the same testFile.
   */
  private interface Invoker2 {
    void call(InputClass combinerInput, TestSandbox sandbox, TestCode testCode, String testName);
  }

  @Override
  public final Path generate(
      CombinerInput combinerInput,
      Set<Path> libJars,
      Streams params,
      SandboxHolder sandboxHolder,
      Path javaSource,
      FileBackups backups,
      ClassUnderTest classUnderTest,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      CombinerConfig combinerConfig,
      Path coverageFile,
      TestGenerationListener listener,
      NamingPattern dottestPattern,
      List<String> extraSafeMocks) {
    NameValidation className = NameValidation.of(params.path, NameValidation.NameType.ClassName);
    NameValidation methodName = NameValidation.of(params.name, NameValidation.NameType.MethodName);
    final TestSandbox sandbox = sandboxHolder.getSandbox();
    QualifiedTestName qualified = QualifiedTestName
            .of(combinerInput, className, methodName);
    // Location of the test file: the qualified test class name as a path below javaSource
    String testFileName =
        Names.qualify(qualified.packageName, qualified.className).replace('.', File.separatorChar) + ".java";
    Path testFile = Paths.get(javaSource.toString(), testFileName);
    Invoker2 invoker =
        (InputClass newInput,
            TestSandbox finalSandbox,
            TestCode testCode,
            String testName) ->
            generator.write(
                libJars,
                finalSandbox,
                backups,
                classUnderTest,
                listener,
                testFile,
                testCode,
                testName);

    BaseException exception = null;
    // Spring mode skips the plain attempt. It applies when the input class already carries the
    // Spring runner annotation, or when an existing test file at testFile mentions Spring.
    boolean springMode = combinerInput.inputClass.getAnnotations().stream()
            .anyMatch(annotation -> annotation.getType().equals(AnnotationType.RUN_WITH_SPRINGRUNNER))
            || hasSpringTests(testFile);
    if (!springMode) {
      // first try without Spring
      try {
        // Clears tests left on the input class, so the combiner starts from an empty list.
        combinerInput.inputClass.getTests().clear();
        TypedName typedName = buildCombiner(
                  combinerInput,
                  params,
                  junitVersion,
                  mockitoVersion,
                  combinerConfig,
                  qualified,
                  dottestPattern,
                  extraSafeMocks,
                  classUnderTest);
        invoker.call(
                combinerInput.inputClass,
                sandbox,
                typedName.type,
                typedName.name);
        return testFile;
      } catch (BaseException be) {
        exception = be;
        // Retries with Spring only when the failure was a test execution failure and the Spring
        // test class loads in the first sandbox. Every other failure is rethrown.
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
    // Annotations are added only after a failed plain attempt. When spring mode came from the
    // existing file alone, none are added.
    if (!springMode) {
      // add the Spring annotations
      combinerInput.inputClass.addAnnotations(
              new Annotation(AnnotationType.RUN_WITH_SPRINGRUNNER),
              new Annotation(AnnotationType.SPRING_BOOT_TEST));
    }
    try {
      // Clears tests produced by the failed plain attempt before combining again.
      combinerInput.inputClass.getTests().clear();

      TypedName typedName = buildCombiner(
              combinerInput,
              params,
              junitVersion,
              mockitoVersion,
              combinerConfig,
              qualified,
              dottestPattern,
              extraSafeMocks,
              classUnderTest);
      invoker.call(
              combinerInput.inputClass,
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
   * A missing path or a non-regular file means false. The match is a substring search over the
   * whole file in the platform default charset, so imports, comments and strings all count. A read
   * failure becomes a BaseException.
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
   * With initialize set to false, the class is looked up without running its static initializers.
   * Only ClassNotFoundException means unavailable; errors raised while loading propagate.
   */
  private static boolean isClassAvailable(ClassLoader classLoader) {
    try {
      Class.forName(
              SpringClasses.instance
                  .springTestClass()
                  .getQualifiedClassName(),
          false,
          classLoader);
      return true;
    } catch (ClassNotFoundException e) {
      // fall through
    }
    return false;
  }

  private TypedName buildCombiner(
      CombinerInput combinerInput,
      Streams params,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      CombinerConfig combinerConfig,
      QualifiedTestName qualified,
      NamingPattern dottestPattern,
      List<String> extraSafeMocks,
      ClassUnderTest classUnderTest) {
    final TestCodeGenerator.Options options = buildOptions(
        params,
        junitVersion,
        mockitoVersion,
        dottestPattern,
        extraSafeMocks);
    final TestClassBuilder modifiedGen =
          new TestClassBuilder(combinerInput, qualified, options, classUnderTest);
    // Strict mode builds the plain API; otherwise the lenient variant is used over the same
    // combiner config.
    API api =
        params.strict
            ? new API(new CombinerContext(combinerConfig))
            : API.lenient(new CombinerContext(combinerConfig));
    String qualifiedClassName =
            Names
                    .qualify(modifiedGen.getPackageName(), modifiedGen.getClassName());
    final TestCode testCode = api.combine(qualifiedClassName, modifiedGen::generate);
    return new TypedName(testCode, modifiedGen.getPackageName());
  }

  private static TestCodeGenerator.Options buildOptions(
      Streams params,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      NamingPattern dottestPattern,
      List<String> extraSafeMocks) {
    // Several flags are inverted on the way: dryRun turns runTests off, parallel turns sequential
    // off, coverage off sets skipCoverage, and failFast turns continueOnFailure off.
    final CheckConfig configCfg = new CheckConfig();
    configCfg.skipTests = params.skipTests;
    configCfg.runTests = !params.dryRun;
    configCfg.sequential = !params.parallel;
    configCfg.skipCoverage = !params.coverage;
    configCfg.continueOnFailure = !params.failFast;
    final TestCodeGenerator.Options rawOptions = new TestCodeGenerator.Options();
    rawOptions.config = configCfg;
    rawOptions.timed = params.timed;
    rawOptions.junitVersion = junitVersion;
    rawOptions.verbose = params.verbose;
    rawOptions.debug = params.debug;
    rawOptions.reportEnabled = params.reportEnabled;
    rawOptions.mockitoVersion = mockitoVersion;
    rawOptions.namingPattern = dottestPattern;
    rawOptions.exceptionFormatter = ExceptionFormatter.getInstance();
    rawOptions.extraSafeMocks = extraSafeMocks;
    return rawOptions;
  }
}
