/*
 * Extracts generated tests, as Tir objects, for one method under test from a recorded trace.
 * create() loads a Spring proxy when Spring mode is requested; printTests then asks the model for
 * the recorded entry-point invocations of the target, caps them at options.limit and runs
 * printInvocation on each, which builds a TestDocument and pushes it through a fixed StepRunner
 * pipeline. Tirs from successful entry points are collected, and when none succeed the last error
 * is returned instead. The first invocation processed fixes the class name, so one instance serves
 * a single class.
 */
package com.zalviren.cover.ris.extract;

import com.zalviren.cover.analysis.dummy.AnalysisResultParser;
import com.zalviren.cover.commons.matching.AnyOfMatcher;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.MethodNotInIncompleteTraceMessage;
import com.zalviren.cover.message.limitation.MethodNotInTraceMessage;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.cover.ris.arrange.ArrangeAction;
import com.zalviren.cover.ris.arrange.ClassCandidateResolver;
import com.zalviren.cover.ris.extract.arrange.ArrangeInstance;
import com.zalviren.cover.ris.extract.arrange.ArrangeNames;
import com.zalviren.cover.ris.arrange.ReflectiveCallFixer;
import com.zalviren.cover.ris.arrange.SpringObjectStep;
import com.zalviren.cover.ris.arrange.StepRunner;
import com.zalviren.cover.ris.arrange.TimeoutStepAction;
import com.zalviren.cover.ris.arrange2.ArrangeGenerator;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.trace.InstanceInvocation;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.TraceReader;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.sandbox.guard.Sandbox;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TestPrinter {
  private static final Logger LOGGER = LogSupport.getLogger(TestPrinter.class);

  private final TraceReader traceReader;

  private final ClassInfoIndex classInfoIndex;

  /**
   * Null when options.springMode is NONE.
   */
  @Nullable private SpringProxy springProxy;

  private final ExtractionOptions options;

  /**
   * Null until printInvocation sees its first invocation; after that it never changes.
   */
  @Nullable private String className;

  public static TestPrinter create(
      TraceReader traceReader, ClassInfoIndex classInfoIndex, ExtractionOptions options) {
    // With assertions enabled, calling create outside the sandbox fails.
    assert Sandbox.isRunningUserCode() : "The caller must enable sandboxing before calling";

    final ClassLoader classLoader = traceReader.getClassLoader();
    // Throws IllegalArgumentException when Spring mode is requested but Spring cannot be loaded.
    final SpringProxy springProxy = loadSpringContext(classLoader, options);
    return new TestPrinter(traceReader, classInfoIndex, springProxy, options);
  }

  private TestPrinter(
      TraceReader traceReader,
      ClassInfoIndex classInfoIndex,
      @Nullable SpringProxy springProxy,
      ExtractionOptions options) {
    this.traceReader = traceReader;
    this.classInfoIndex = classInfoIndex;
    this.springProxy = springProxy;
    this.options = options;
  }

  /**
   * Returns the result of extractTests unchanged.
   */
  public final TestResult printTests(MethodSignature target) {
    final TestResult result = extractTests(target);
    if (!result.hasError()) {
      final int numTests = result.tests.size();
    }
    return result;
  }

  private TestResult extractTests(final MethodSignature target) {
    final ClassLoader classLoader = this.traceReader.getClassLoader();
    // A target that ReflectionUtils.matchesMethod rejects ends the call with an exception instead
    // of an error result.
    if (!ReflectionUtils.matchesMethod(this.classInfoIndex, classLoader, target)) {
      throw new IllegalArgumentException("The method under test is not package-visible");
    }
    final SpringContextModel model = this.traceReader.resolve(target);
    // Fails early as an error result when Spring is requested but the trace holds no context,
    // without trying any entry point.
    if (this.options.springMode != SpringMode.NONE && !model.hasContexts()) {
      return new TestResult(
          new UnexpectedMessage("No Spring context was recorded in the trace"));
    }
    int allEntryPoints = model.beansOfClass(target).size();
    List<Invocation2> entryPoints = model.selectedBeansOfClass(target);
    // Keeps the first limit entries in list order; for limit 5 and 8 selected entries, indexes 0
    // to 4 are kept.
    if (entryPoints.size() > this.options.limit) {
      final int selected = entryPoints.size();
      entryPoints = entryPoints.subList(0, this.options.limit);
    }

    final List<Tir> tirs = new ArrayList<>();
    // Seeded only when there are no entry points: the message depends on model.isEnabled().
    // Otherwise it starts null and each loop pass overwrites it, so after the loop it holds the
    // result of the last entry point.
    TestResult errorResult =
        entryPoints.isEmpty()
            ? (model.isEnabled()
                ? new TestResult(new MethodNotInIncompleteTraceMessage())
                : new TestResult(new MethodNotInTraceMessage()))
            : null;
    for (final Invocation2 entry : entryPoints) {
      try {
        // A failed result is rethrown so the catch below handles it like any other exception from
        // this entry point.
        errorResult = printInvocation(model, entry);
        if (errorResult.hasError()) {
          throw errorResult.error;
        }
        tirs.addAll(errorResult.tests);
      } catch (Error e) {
        throw e;
      } catch (Exception e) {
        final int entryPointIdx = entry.getStart();
        LOGGER.warn("Unable to extract a test for entry point {}", entryPointIdx, e);
        // BaseException keeps its own message; anything else is wrapped, and String.valueOf turns
        // a null message into the text "null".
        errorResult =
            e instanceof BaseException
                ? new TestResult((BaseException) e)
                : new TestResult(new UnexpectedMessage(String.valueOf(e.getMessage())));
      }
    }

    // Cannot be null here: an empty list seeds it before the loop, and a non-empty list sets it at
    // least once inside the loop.
    errorResult = Objects.requireNonNull(errorResult);
    // Errors matter only when nothing succeeded; if any entry point yields a Tir, the failures of
    // the others are dropped from the result.
    if (tirs.isEmpty()) {
      assert errorResult.hasError() : "Expected result to be an error";
      return errorResult;
    }
    return new TestResult(tirs);
  }

  private TestResult printInvocation(SpringContextModel model, Invocation2 invocation) {
    assert Sandbox.isRunningUserCode() : "The caller must enable sandboxing before calling";
    try {
      // The first invocation fixes the class; a later one from another class throws
      // IllegalArgumentException, which extractTests turns into an UnexpectedMessage result.
      if (this.className == null) {
        this.className = invocation.method.className;
      }
      if (!this.className.equals(invocation.method.className)) {
        throw new IllegalArgumentException(
            String.format("This TestPrinter can only extract tests for class '%s'", this.className));
      }

      // In Spring mode the receiver of a non-static instance invocation must carry bean attributes
      // in the model; otherwise this entry point fails with a BaseException.
      if (this.options.springMode != SpringMode.NONE && invocation instanceof InstanceInvocation) {
        final InstanceInvocation imi = (InstanceInvocation) invocation;
        assert imi.target != null : "Expected non-null mi.this_";
        if (!imi.isStatic()) {
          if (!model.hasBeanAttributes(imi.target)) {
            throw new BaseException(
                new UnexpectedMessage(
                    String.format(
                        "The object 'this' (%s) of method invocation %d in the recorded application is not a Spring bean",
                        imi.target.describe(), imi.getStart())));
          }
        }
      }

      final Tir builder =
          WrapThrowableInBaseException.run(
              () -> {
                // Every entry point gets a fresh Tir, step graph and TestDocument, so nothing
                // built for one entry point carries over to the next.
                final ClassLoaderProvider classLoaderProvider =
                    new ClassLoaderProvider(model.getClassLoader());
                final Tir tir = new Tir(classLoaderProvider);
                final StepGraph inputFlow = new StepGraph();
                final TestDocument doc =
                    new TestDocument(
                        invocation, model, TestPrinter.this.classInfoIndex, inputFlow, tir);
                final ExpressionPredicate testedClass = loadTestedClass();
                // Steps are added in this fixed order, and SpringObjectStep is appended last, only
                // when extraction is enabled.
                final StepRunner stepRunner = new StepRunner();
                stepRunner.addStep(new ArrangeAction(testedClass, TestPrinter.this.options));
                stepRunner.addStep(new ArrangeInstance(testedClass, TestPrinter.this.options));
                stepRunner.addStep(new ClassCandidateResolver(doc));
                stepRunner.addStep(new ArrangeGenerator(doc, TestPrinter.this.options, false));
                stepRunner.addStep(new ArrangeNames(model.getNames()));
                stepRunner.addStep(new ReflectiveCallFixer());
                stepRunner.addStep(
                    new TimeoutStepAction(TestPrinter.this.options.timeout, TestPrinter.this.springProxy));
                if (TestPrinter.this.options.extractionEnabled) {
                  stepRunner.addStep(new SpringObjectStep(TestPrinter.this.springProxy, TestPrinter.this.options));
                }

                stepRunner.runSteps(doc);
                // Returns doc.tir rather than the local tir, so a Tir swapped in by a step is the
                // one used.
                return doc.tir;
              },
              null);

      assert builder != null : "Expected non-null tir";

      // Each entry point produces exactly one Tir.
      return new TestResult(Collections.singletonList(builder));
    } catch (BaseException e) {
      return new TestResult(e);
    }
  }

  private ExpressionPredicate loadTestedClass() {
    // className is set by printInvocation before this runs.
    assert this.className != null : "validateInvocation() should have been called before";
    final Class<?> testedClass;
    try {
      // Uses the trace class loader; a missing class becomes IllegalArgumentException, which
      // extractTests turns into an error result.
      testedClass = this.traceReader.getClassLoader().loadClass(this.className);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unable to load the class under test", e);
    }
    final AnyOfMatcher rules =
        MockabilityRule.createDefaultRules(
            testedClass,
            false,
            true,
            this.options.flag,
            false,
            Collections.emptySet(),
            this.options.collection);
    // The parser built from the default mockability rules and the loaded class serves as the
    // predicate that the first two steps receive.
    return new AnalysisResultParser(rules, testedClass);
  }

  @Nullable
  private static SpringProxy loadSpringContext(
      ClassLoader classLoader, ExtractionOptions options) {
    // Without Spring mode no proxy is needed, and the null flows into TimeoutStepAction and
    // SpringObjectStep.
    if (options.springMode == SpringMode.NONE) {
      return null;
    }
    try {
      return SpringProxy.create(classLoader);
    } catch (Exception e) {
      // Any failure while creating the proxy is reported as missing Spring libraries.
      throw new IllegalArgumentException(
          "Extraction of Spring tests requested but unable to find Spring libraries in the classpath",
          e);
    }
  }

  /**
   * Exactly one of tests and error is non-null; each constructor sets one and leaves the other
   * null, and hasError asserts this.
   */
  public static final class TestResult {
    @Nullable public final List<Tir> tests;

    @Nullable public final BaseException error;

    public TestResult(List<Tir> tests) {
      // A success always carries at least one Tir, so an empty list fails when assertions are
      // enabled.
      assert !tests.isEmpty() : "Expected at least one tir in the list";
      this.tests = tests;
      this.error = null;
    }

    public TestResult(BaseException error) {
      this.tests = null;
      this.error = error;
    }

    public TestResult(BaseMessage message) {
      this.tests = null;
      // Wraps the message so callers only ever deal with a BaseException.
      this.error = new BaseException(message);
    }

    public boolean hasError() {
      assert (this.error == null) != (this.tests == null)
          : "Expected exactly one of error or tirs to be null";
      return this.error != null;
    }
  }
}
