/*
 * Drives test generation for groups of methods. groupTestableMethods groups the testable members
 * by class in a TreeMap and sets the progress step. analyzeClass filters a class's methods by
 * testability, sends the testable ones to an AnalysisEngine and, for each streamed result, passes
 * the non-skeleton tests through processTests and processTest and then the skeleton tests through
 * processSkeletonTests. Each of these writes tests with writeTest, which verifies a test and hands
 * a SourceFile to the CombinationCallback. The progress fields are shared: groupTestableMethods
 * resets them, and each writeTest call advances them.
 */
package com.zalviren.cover.driver.service;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.combiner.progress.ProgressUpdate;
import com.zalviren.matching.MemberMatcher;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisEngineFactory;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.AnalysisResult.ErrorResult;
import com.zalviren.cover.analysis.AnalysisResult.SuccessResult;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.util.NoOpListener;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.commons.timing.Stopwatch;
import com.zalviren.cover.commons.timing.TimeSeriesBuilder;
import com.zalviren.cover.commons.timing.TimerScope;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.driver.generation.JUnitTestGenerator;
import com.zalviren.cover.testrun.CompilingTestRunner;
import com.zalviren.cover.testrun.MethodFormatter;
import com.zalviren.cover.testrun.TestRunner;
import com.zalviren.cover.output.ExistingFileTestWriter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.message.environment.AnalysisServiceConnectionMessage;
import com.zalviren.cover.message.environment.JsonParseErrorMessage;
import com.zalviren.cover.message.environment.ServiceShutdownMessage;
import com.zalviren.cover.message.environment.SkippedDueToPreviousFailureMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.LicenseMessage;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.message.verification.VerificationMessage;
import com.zalviren.cover.combination.CombinationCallback;
import com.zalviren.cover.sandbox.execution.TemporarilyRelaxPolicy;
import com.zalviren.cover.service.Launcher;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.AnalyzerServiceException;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.source.SourceFile;
import com.zalviren.cover.utils.SuppressFBWarnings;
import com.zalviren.filter.TestFilter;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.tir.TestCase;
import com.zalviren.translator.JavaConverter;
import com.zalviren.translator.NameTemplate;
import com.zalviren.translator.TestClassGenerator;
import com.zalviren.translator.TestNames;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.Marker;

public abstract class TestGenerator {
  private static final Logger LOG = LogSupport.getLogger(TestGenerator.class);
  private static final Marker MARKER = LogSupport.getVerboseMarker();
  /**
   * Percentage reported with each progress update, starting at 0 and advanced by progressStep
   * after every written test.
   */
  private int progress;
  /**
   * Stays 0 until groupTestableMethods sets it, so progress does not move before that call.
   */
  private int progressStep;
  protected Timers timers = new Timers();

  /**
   * All three segments are started when the holder is built. gcTimer times acquiring the analyzer
   * client, testTimer times the analysis and the work on each result, and parTimer times the test
   * processing for each successful result.
   */
  public static final class Timers {
    protected final TimeSeriesBuilder logger = new TimeSeriesBuilder("CSD");
    protected final Stopwatch gcTimer = this.logger.startSegment("gc");
    protected final Stopwatch testTimer = this.logger.startSegment("gt");
    protected final Stopwatch parTimer = this.logger.startSegment("par");

    protected Timers() {}
  }

  /**
   * Returns null when analyze is false; otherwise it acquires a client under gcTimer, and the
   * scope stops the timer even if acquireClient throws.
   */
  @Nullable
  protected final AnalyzerService analyzeWith(
      Launcher<AnalyzerService> analyzeApplier, boolean analyze, TestabilityLookup testabilityLookup) {
    AnalyzerService analysisRpc = null;
    if (analyze) {
      try (TimerScope timerScope = new TimerScope(timers.gcTimer)) {
        analysisRpc = analyzeApplier.acquireClient(testabilityLookup);
      }
    }
    return analysisRpc;
  }

  /**
   * Builds the engine factory from the session configuration and the module's project URI. The
   * analyzer and a supplier of the session class loader are attached only when the analyzer
   * service is enabled, so a null analysisRpc is ignored otherwise.
   */
  protected static AnalysisEngineFactory createAnalysis(
      @Nullable AnalyzerService analysisRpc, AnalysisSession session) {
    AnalysisEngineFactory analysisEngineBuilder =
        AnalysisEngine.create(session.getConfiguration(), session.getModule().projectUri);
    if (session.isAnalyzerServiceEnabled()) {
      analysisEngineBuilder.withAnalyzer(analysisRpc, session::getClassLoader);
    }
    return analysisEngineBuilder;
  }

  /**
   * Writes one test file and returns the path reported by the generator. When skipVerification is true
   * the test is not compiled or run again; a no-op runner is used instead.
   */
  private Path writeTest(
      TestCase generatedTest,
      ClassUnderTest classUnderTest,
      CompositeListener listener,
      AnalysisSession session,
      Set<Path> classpath,
      FileBackups fileBackups,
      CombinationCallback testFileConsumer,
      boolean skipVerification) {
    // The update carries the progress from before this test; the increment comes after the file is
    // handed on.
    listener.onItem(
        new ProgressUpdate(
            MessageFormat.format(Messages2.CLASS_STARTED, MethodFormatter.describeMethods(classUnderTest)),
            this.progress));

    ExistingFileTestWriter testWriter =
        new ExistingFileTestWriter(session.getExistingFileBehavior());
    TestRunner testRunner;
    // With verification disabled, or for tests already known not to pass, a no-op runner
    // replaces compilation.
    if (session.isVerificationDisabled() || skipVerification) {
      testRunner = new NoOpListener();
    } else {
      testRunner =
          new CompilingTestRunner(
              session.getCacheDirectory(), session.getClasspath(), session.getComplianceLevel());
    }

    // Fully qualified because this class shares the simple name TestGenerator; the writer and
    // runner built above are wrapped in a DefaultTestWriter for it.
    com.zalviren.cover.driver.generation.TestGenerator testGenerator =
        new JUnitTestGenerator(
            new DefaultTestWriter(testWriter, testRunner, session.getModule()), listener);

    GeneratorUtils.bannerSection("Verifying a test for {}");

    Path generatedPath;
    // The relax scope is opened only around generation and gets true when the SANDBOXING feature
    // is off, so the rendering below runs after the scope has closed.
    try (TemporarilyRelaxPolicy relaxPolicy =
        new TemporarilyRelaxPolicy(!session.getConfiguration().isEnabled(Feature.SANDBOXING))) {
      // The generator gets a new TestCase with the same tir and quality rating. A verification
      // failure escapes here as a BaseException, before any SourceFile is made or progress
      // advanced.
      generatedPath =
          testGenerator.generate(
              new TestCase(generatedTest.tir, generatedTest.qualityRating),
              classpath,
              session.createCodeOptions(),
              session.getSandboxHolder(),
              session.getTestOutputDirectory(),
              fileBackups,
              classUnderTest,
              session.getTestFramework(),
              session.getMockingFramework(),
              session.getCombinerEnvironment(),
              session.getCacheDirectory(),
              listener,
              session.getTestFilter(),
              session.getConfiguration().getWarningsToSuppress());
    }

    // The test is rendered with the translator's options made from the session's code options,
    // the ones the generator above verified it with.
    TestClassGenerator.TestOptions settings =
        JUnitTestGenerator.buildOptions(
            session.createCodeOptions(),
            session.getTestFramework(),
            session.getMockingFramework(),
            session.getTestFilter(),
            session.getConfiguration().getWarningsToSuppress());
    MethodGroup methodsUnderTest =
        new MethodGroup(new ArrayList<MethodSignature>(classUnderTest.getMethods()));

    // Requires at least one method, because get(0) throws on an empty list. The source path is
    // derived from the outermost class name, so for a name such as com.x.Foo it becomes
    // com/x/Foo.java, written with the platform's separator.
    String outermostClassName =
        ClassName.fromQualifiedName(classUnderTest.getMethods().get(0).className)
            .getOutermostClassName()
            .getQualifiedClassName();

    SourceFile sourceFile =
        new SourceFile(
            classUnderTest,
            Paths.get(outermostClassName.replace('.', '/') + ".java").toString(),
            () -> {
              String classNamingScheme = session.getConfiguration().getClassScheme();
              String methodNamingScheme = session.getConfiguration().getMethodScheme();
              TestNames names =
                  TestNames.create(
                      generatedTest,
                      NameTemplate.parse(
                          classNamingScheme, NameTemplate.TemplateType.ClassName),
                      NameTemplate.parse(
                          methodNamingScheme, NameTemplate.TemplateType.MethodName));
              return (unit, rewrite) ->
                  new JavaConverter(generatedTest, names, settings, methodsUnderTest)
                      .convert(unit, rewrite);
            });
    this.progress += this.progressStep;
    // Files are handed over one at a time, as a single-element list for each written test.
    testFileConsumer.accept(Collections.singletonList(sourceFile));
    return generatedPath;
  }

  @SuppressFBWarnings(
      values = {"NP_LOAD_OF_KNOWN_NULL_VALUE"},
      reason = "Comes from try-with-resources, which handles the null correctly")
  protected final void analyzeClass(
      AnalysisSession session,
      MemberMatcher matcher,
      Set<Path> classpath,
      Supplier<AnalysisEngine> analysisEngine,
      String className,
      List<Member> methods,
      FileBackups fileBackups,
      CompositeListener listener,
      CombinationCallback testFileConsumer,
      Supplier<Boolean> skip) {
    LOG.info(
        MARKER, GeneratorUtils.bannerHeading("Starting analysis for class '{}'"), className);

    // Each method is reported by the listener and checked by the matcher. A method that is not
    // testable is reported on its own and left out of the request.
    listener.onProgress(className);
    LOG.info(MARKER, "Filtering out non-testable methods...");
    List<Member> testable = new ArrayList<>();
    for (Member m : methods) {
      // Every method's line numbers are reported, including testable ones. A matcher with no opinion
      // counts as ShouldBeTestedMessage, that is, testable.
      listener.onLineNumbers(m, matcher::getLineNumbers);
      TestabilityMessage testability =
          matcher.matchTestability(m).orElse(new ShouldBeTestedMessage());
      // This runs for every method, including testable ones, with whatever message the matcher
      // returned or the default.
      listener.onMethodUntestable(m, testability);
      if (!testability.consideredTestable()) {
        reportNotTestable(m, testability, listener);
        continue;
      }
      testable.add(m);
    }

    // With nothing testable, the listener gets onWarning and no engine is created, so onWarning
    // comes here instead of from the finally block below.
    if (testable.isEmpty()) {
      listener.onWarning(className);

      LOG.info(MARKER, "No testable methods");
      return;
    }

    // Collects the members that received a result, in order, so that the catch below can find
    // those still without one.
    LinkedHashSet<Member> completedGroup = new LinkedHashSet<>();
    LOG.info(
        MARKER, "Filtering of methods complete. Creating analysis request");

    // The engine and the testTimer scope are closed after the inner try, including its catch and
    // finally, has finished.
    try (AnalysisEngine engine = analysisEngine.get();
        TimerScope analysis = new TimerScope(this.timers.testTimer)) {
      try (ResultSpliterator results = engine.analyze(new MethodsUnderTest(new ArrayList<>(testable)))) {
        // Each result is handled inside runAction. The catches within it end every exception
        // except license failures, ThreadDeath and VirtualMachineError, so most per-result
        // failures are reported and the stream goes on.
        results.forEachRemaining(
            (ar) ->
                results.runAction(
                    () -> {
                      TestFilter filter = session.getTestFilter();
                      // Every result is announced as analyzed, and each of its messages is
                      // reported as a skip before any test is written.
                      ClassUnderTest target = targetOf(ar);
                      listener.onClassAnalyzed(target, true);
                      for (BaseMessage message : ar.getMessages()) {
                        listener.onClassSkipped(target, message);
                      }
                      listener.onMethodItems(target, ar.getStatistics().getTimings());
                      // Only a Success carries tests. The tests are split into skeleton and
                      // other lists, and partitioningBy always yields both keys,
                      // possibly with empty lists.
                      if (ar instanceof SuccessResult) {
                        // A termination reason in the statistics is reported as one more skip for
                        // the class.
                        ar.getStatistics()
                            .getTerminationReason()
                            .ifPresent(message -> listener.onClassSkipped(target, message));
                        SuccessResult success = (SuccessResult) ar;
                        try (SegmentScope timer = new SegmentScope(this.timers.testTimer);
                            TimerScope timer2 = new TimerScope(this.timers.parTimer)) {
                          Predicate<TestCase> isSkeleton = (tc) -> tc.tir.isSkeleton();
                          Map<Boolean, List<TestCase>> groups =
                              success.getResults().stream()
                                  .collect(Collectors.partitioningBy(isSkeleton));
                          List<TestCase> skeletonTests = groups.get(true);
                          List<TestCase> otherTests = groups.get(false);
                          // Starts true and is cleared whenever a test is written and kept, either
                          // in processTest or for an accepted verification failure in
                          // processTests. processSkeletonTests reads it to decide on the fallback.
                          AtomicBoolean everyTestErrorsOrFails = new AtomicBoolean(true);
                          // processTests runs first because it is an argument, so
                          // processSkeletonTests sees its flag and its message. The message passed
                          // in starts as null, and a null result is turned into an empty Optional
                          // for onClassCompleted.
                          Optional<BaseMessage> errorOrFailure =
                              this.processSkeletonTests(
                                  listener,
                                  session,
                                  classpath,
                                  fileBackups,
                                  testFileConsumer,
                                  target,
                                  this.processTests(
                                      listener,
                                      filter,
                                      session,
                                      classpath,
                                      fileBackups,
                                      testFileConsumer,
                                      skip,
                                      target,
                                      null,
                                      otherTests,
                                      everyTestErrorsOrFails),
                                  skeletonTests,
                                  otherTests,
                                  everyTestErrorsOrFails);
                          listener.onClassCompleted(
                              target,
                              errorOrFailure != null
                                  ? errorOrFailure
                                  : Optional.empty(),
                              true);
                        } catch (BaseException ex) {
                          // A license failure is reported and then rethrown, which ends the stream
                          // and reaches the outer catch. Any other BaseException is only reported.
                          if (ex.getBaseMessage() instanceof LicenseMessage) {
                            listener.onClassCompleted(
                                target,
                                Optional.of(ex.getBaseMessage()),
                                false);
                            throw ex;
                          }
                          listener.onClassCompleted(
                              target,
                              Optional.of(ex.getBaseMessage()),
                              false);
                        } catch (ThreadDeath | VirtualMachineError fatal) {
                          // ThreadDeath and VirtualMachineError are reported and then rethrown.
                          // Every other Throwable in the next catch is reported and swallowed.
                          listener.onClassCompleted(
                              target,
                              Optional.of(
                                  new UnexpectedMessage(
                                      "Processing test case failed",
                                      fatal)),
                              false);
                          throw fatal;
                        } catch (Throwable error) {
                          listener.onClassCompleted(
                              target,
                              Optional.of(
                                  new UnexpectedMessage(
                                      "Processing test case failed",
                                      error)),
                              false);
                        }
                      } else {
                        // Any result that is not a Success is treated as an error, and its message
                        // completes the class.
                        assert ar instanceof ErrorResult : "Cannot cast to AnalysisResult.Error";
                        listener.onClassCompleted(
                            target,
                            Optional.of(
                                ((ErrorResult) ar).getMessage()),
                            false);
                      }
                      // Reached for every result whose exception was swallowed, so those methods
                      // count as done in the failure handling below.
                      completedGroup.addAll(target.getMethods());
                    }));
      } catch (Throwable failure) {
        // Report every method that did not get a result before the failure
        Iterator<Member> remainingItems =
            testable.stream().filter((tm) -> completedGroup.contains(tm) ? false : true).iterator();
        // For testable [a, b, c] where only a completed, b gets the failure itself and c gets a
        // skipped-due-to-previous-failure message. When every method already completed, the
        // failure is not rethrown.
        if (remainingItems.hasNext()) {
          Member m = remainingItems.next();
          ClassUnderTest classUnderTest = new ClassUnderTest(m);
          listener.onClassAnalyzed(classUnderTest, false);
          // A connection or JSON parse message is reported as it stands, and any other failure is
          // wrapped in a ServiceShutdownMessage for this method.
          listener.onClassCompleted(
              classUnderTest,
              Optional.of(
                  (BaseException.messageInstanceOf(
                              failure,
                              AnalysisServiceConnectionMessage.class,
                              JsonParseErrorMessage.class)
                          ? (BaseException) failure
                          : new BaseException(new ServiceShutdownMessage(m, failure)))
                      .getBaseMessage()),
              false);
          BaseException ex =
              new BaseException(
                  new SkippedDueToPreviousFailureMessage(
                      m,
                      ClassName.fromQualifiedName(m.className)));
          remainingItems.forEachRemaining(
              (tm) -> reportNotTestable(tm, ex.getBaseMessage(), listener));
          // A BaseException cause is thrown in place of the wrapper. Analyzer service exceptions
          // and connection or JSON parse failures are not rethrown; everything else is.
          if (failure.getCause() instanceof BaseException) {
            throw (BaseException) failure.getCause();
          }

          if (!(failure instanceof AnalyzerServiceException)
              && !BaseException.messageInstanceOf(
                  failure,
                  AnalysisServiceConnectionMessage.class,
                  JsonParseErrorMessage.class)) {
            throw failure;
          }
        }
      } finally {
        // Runs on success, on a handled failure and on a rethrow alike.
        listener.onWarning(className);
      }
    }
  }

  /** The result's methods as the listeners name them: a Member for each signature. */
  private static ClassUnderTest targetOf(AnalysisResult result) {
    // Signatures that are already Members are kept; the others are rebuilt from their class name,
    // method name and descriptor.
    return new ClassUnderTest(
        result.getMethod().getMethods().stream()
            .map(m -> m instanceof Member ? (Member) m : Member.of(m.className, m.methodName, m.descriptor))
            .collect(Collectors.toList()));
  }

  /**
   * Reports a single method as its own class, analyzed and completed with the given message and a
   * false flag.
   */
  private static void reportNotTestable(Member m, BaseMessage testablityMessage, CompositeListener listener) {
    ClassUnderTest classUnderTest = new ClassUnderTest(m);
    listener.onClassAnalyzed(classUnderTest, false);
    listener.onClassCompleted(classUnderTest, Optional.of(testablityMessage), false);
  }

  @Nullable
  private Optional<BaseMessage> processTests(
      CompositeListener listener,
      TestFilter filter,
      AnalysisSession session, Set<Path> classpath,
      FileBackups fileBackups,
      CombinationCallback testFileConsumer,
      Supplier<Boolean> skip,
      ClassUnderTest classUnderTest,
      @Nullable Optional<BaseMessage> verificationMessage,
      List<TestCase> otherTests,
      AtomicBoolean everyTestErrorsOrFails) {
    // Walks the non-skeleton tests. Tests whose message the filter rejects are skipped up front,
    // and the message returned follows the null/empty convention of analyzeClass.
    for (TestCase generatedTest : otherTests) {
      // An empty Optional means a complete test was already written, and it is kept. A null or
      // present message is replaced by this test's reason, so the latest reason wins until a
      // complete test appears.
      if (generatedTest.tir.getIncompletenessReason().isPresent()) {
        verificationMessage =
            verificationMessage != null && !verificationMessage.isPresent()
                ? verificationMessage
                : generatedTest.tir.getIncompletenessReason();
        // A rejected reason skips the test entirely, with no write and no onClassEnded.
        if (!filter.accepts(generatedTest.tir.getIncompletenessReason().get())) {
          continue;
        }
      }
      verificationMessage = processTest(
          listener,
          session,
          classpath,
          fileBackups,
          testFileConsumer,
          skip,
          classUnderTest,
          verificationMessage,
          everyTestErrorsOrFails,
          generatedTest);
      // processTest may have just added a verification reason. Because a reason rejected earlier
      // has already skipped the test, a rejection here mainly catches such a new reason. It sets
      // the message only while it is still null.
      if (generatedTest.tir.getIncompletenessReason().isPresent()) {
        if (!filter.accepts(generatedTest.tir.getIncompletenessReason().get())) {
          verificationMessage =
              verificationMessage == null ? generatedTest.tir.getIncompletenessReason() : verificationMessage;

          listener.onClassSkipped(classUnderTest, generatedTest.tir.getIncompletenessReason().get());
          continue;
        }
        // A verification failure the filter accepts is written again without verification, and it
        // counts as a written test.
        if (generatedTest.tir.getIncompletenessReason().get() instanceof VerificationMessage) {
          this.writeTest(
              generatedTest, classUnderTest, listener, session, classpath, fileBackups, testFileConsumer, true);
          everyTestErrorsOrFails.set(false);
        }
      }

      listener.onClassEnded(
          classUnderTest, generatedTest.tir.getIncompletenessReason(), generatedTest.tir.isSkeleton());
    }
    return verificationMessage;
  }

  @Nullable
  private Optional<BaseMessage> processTest(
      CompositeListener listener,
      AnalysisSession session, Set<Path> classpath,
      FileBackups fileBackups,
      CombinationCallback testFileConsumer,
      Supplier<Boolean> skip,
      ClassUnderTest classUnderTest,
      @Nullable Optional<BaseMessage> verificationMessage,
      AtomicBoolean everyTestErrorsOrFails,
      TestCase generatedTest) {
    boolean acceptedByFilter;
    try {
      // Cancellation throws a BaseException, which the catch below rethrows unless its message is
      // a VerificationMessage.
      if (skip.get()) {
        throw new BaseException(new AnalysisCancelledMessage());
      }

      listener.onComplete();

      // A test with no reason is accepted. Otherwise the session filter is asked about a
      // BaseException wrapping the reason, and a rejected test is written with verification
      // skipped.
      acceptedByFilter =
          generatedTest
              .tir
              .getIncompletenessReason()
              .map(BaseException::new)
              .map(session.getTestFilter()::acceptsException)
              .orElse(true);
      this.writeTest(
          generatedTest, classUnderTest, listener, session, classpath, fileBackups, testFileConsumer, !acceptedByFilter);
      // The flag is cleared only after writeTest returns, so a verification failure leaves it set.
      everyTestErrorsOrFails.set(false);
      // A complete test sets an empty Optional, which processTests then keeps for later tests.
      if (!generatedTest.tir.getIncompletenessReason().isPresent()) {
        verificationMessage = Optional.empty();
      }
    } catch (BaseException ex) {
      // The VerificationMessage is stored on the test's tir so that processTests sees it
      // afterwards. Any other BaseException propagates.
      if (ex.getBaseMessage() instanceof VerificationMessage) {
        generatedTest.tir.withIncompletenessReason(ex.getBaseMessage());
      } else {
        throw ex;
      }
    } finally {
      // onClassBegin fires after every attempt, including one that threw.
      listener.onClassBegin(classUnderTest);
    }
    return verificationMessage;
  }

  @Nullable
  private Optional<BaseMessage> processSkeletonTests(
      CompositeListener listener,
      AnalysisSession session, Set<Path> classpath,
      FileBackups fileBackups,
      CombinationCallback testFileConsumer,
      ClassUnderTest classUnderTest,
      @Nullable Optional<BaseMessage> verificationMessage,
      List<TestCase> skeletonTests,
      List<TestCase> otherTests,
      AtomicBoolean everyTestErrorsOrFails) {
    // Skeletons are written when SKELETON_TESTS_ONLY is on, or when SKELETON_TESTS_AS_FALLBACK is
    // on and no other test was written. Otherwise the message passes through unchanged.
    if (!session.getConfiguration().isEnabled(Feature.SKELETON_TESTS_ONLY)) {
      if (!session.getConfiguration().isEnabled(Feature.SKELETON_TESTS_AS_FALLBACK)
          || !everyTestErrorsOrFails.get()) {
        return verificationMessage;
      }
    }

    for (TestCase generatedTest : skeletonTests) {
      // A test with no message borrows the first message found among the other tests. If
      // none has one, its message stays empty.
      if (!generatedTest.tir.getIncompletenessReason().isPresent()) {
        // Borrow the first message of the other tests
        generatedTest.tir.setIncompletenessReason(
            otherTests.stream()
                .flatMap(tc -> tc.tir.getIncompletenessReason().map(Stream::of).orElseGet(Stream::empty))
                .findFirst());
      }

      // Skeleton tests are always written without verification.
      this.writeTest(
          generatedTest,
          classUnderTest,
          listener,
          session,
          classpath,
          fileBackups,
          testFileConsumer,
          true);

      // The message is set from a skeleton only while it is still null, so an earlier empty or
      // present message stays.
      verificationMessage =
          verificationMessage == null ? generatedTest.tir.getIncompletenessReason() : verificationMessage;

      listener.onClassEnded(
          classUnderTest, generatedTest.tir.getIncompletenessReason(), generatedTest.tir.isSkeleton());
    }

    return verificationMessage;
  }

  protected final Map<String, List<Member>> groupTestableMethods(
      List<Member> testable, CompositeListener listener, LogAppenders logAppenders) {
    // An empty list is an error here rather than an empty map.
    if (testable.isEmpty()) {
      throw new BaseException(new NoMethodsToTestMessage());
    } else {
      LOG.info("");

      LOG.info(Messages2.RUN_CONFIGURATION_DISPLAY_NAME);
      LOG.info(Messages2.RUN_CONFIGURATION_DESCRIPTION);

      // A TreeMap, so classes come back sorted by class name.
      Map<String, List<Member>> methodsByClass = new TreeMap<>();
      for (Member tm : testable) {
        // A fresh list is put back on the first sighting of a class; later sightings add to the
        // same list.
        List<Member> methods = methodsByClass.getOrDefault(tm.className, new ArrayList<>());
        methods.add(tm);
        methodsByClass.put(tm.className, methods);
      }

      for (List<Member> methods : methodsByClass.values()) {
        // Sorts by name and descriptor joined as one string, so equal names are ordered by
        // descriptor.
        methods.sort(Comparator.comparing((m) -> m.name + m.descriptor));
      }

      // The division is integer, so 3 methods give a step of 33 and more than 100 methods give 0,
      // and progress then stays at 0.
      this.progressStep = 100 / testable.size();
      this.progress = 0;
      String resultLabel;
      if (testable.size() == 1) {
        resultLabel = Messages2.SINGLE_METHOD;
      } else {
        resultLabel = MessageFormat.format(Messages2.METHOD_COUNT, testable.size());
      }

      listener.onMessage(Messages2.METHODS_HEADING, resultLabel);
      // Both the log path's URI and its plain form are HTML-escaped before they are placed in the
      // anchor sent to the listener.
      String link = StringEscapeUtils.escapeHtml4(logAppenders.userLogPath().toUri().toString());
      String linkLabel = StringEscapeUtils.escapeHtml4(logAppenders.userLogPath().toString());
      listener.onStatus(
          Messages2.LOG_FILE_HEADING,
          MessageFormat.format("<a href=\"{0}\">{1}</a>", link, linkLabel),
          true);
      listener.onItem(new ProgressUpdate(resultLabel, this.progress));

      return methodsByClass;
    }
  }
}
