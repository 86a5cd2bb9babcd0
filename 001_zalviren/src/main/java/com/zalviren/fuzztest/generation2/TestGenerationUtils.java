/*
 * Static helpers for the generation pipeline that work on Tir test models. executeAll and
 * markMatching adjust generated test classes, generateTests drives up to two input sources through
 * a RefinementLoop, and loadClasses resolves class names through the user class loader.
 * generateTests runs three stages that each catch BaseException, returns whatever tests the loop
 * holds at the end, and rethrows the last stage failure only when no test came out.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.commons.timing.Stopwatch;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

@CallsUserCodeUnprotected
public class TestGenerationUtils {
    private static final Logger logger = LogSupport.getLogger(TestGenerationUtils.class);

    public static void executeAll(Tir tir) {
        TestTirBuilder testTirBuilder =
                TestTirBuilder.createAtStart(tir.getTypeFactory(), tir);
        // read every injected member of the test class (a bean of its type and name, kept in the
        // test as a step it uses)
        tir.getDiAttribute().getElements().forEach((injection) -> {
            // A Tir with no injected elements is left unchanged.
            testTirBuilder.getBean(injection.type, injection.beanName).markUsed();
        });
    }

    /**
     * Adds a new dirtiesContext class annotation to every test class the filter matches and
     * reports whether any was marked; an empty list gives false.
     */
    public static boolean markMatching(List<Tir> testClasses, MethodSetFilter methodSetFilter) {
        boolean marked = false;
        for (Tir tir : testClasses) {
            if (methodSetFilter.anyMatches(tir)) {
                Annotation2 annotation = Annotation2.dirtiesContext();
                tir.getClassAnnotations().add(annotation);
                marked = true;
            }
        }
        return marked;
    }

    public static List<Tir> generateTests(
            ReplacementPair rp,
            RefinementLoop refinementLoop,
            int iterations,
            @Nullable TestInputSource first,
            @Nullable TestInputSource second,
            Stopwatch stopwatch) {
        List<Tir> tirs = new ArrayList<>();

        // Only the last failing stage's exception survives, because each later catch overwrites
        // it.
        BaseException exception = null;
        try {
            // First, collect the inputs of the first source.
            if (first != null) {
                try (SegmentScope ignored =
                        new SegmentScope(stopwatch)) {
                    tirs.addAll(first.generateInputs(rp, Integer.MAX_VALUE));
                }
            }
        } catch (BaseException ex) {
            exception = ex;
        }
        try {
            // Second, refine the inputs of both sources together.
            if (second != null) {
                List<Tir> testMethods;
                try (SegmentScope ignored =
                        new SegmentScope(stopwatch)) {
                    testMethods = second.generateInputs(rp, Integer.MAX_VALUE);
                }

                // The refinement input is a new list of first-source inputs followed by
                // second-source inputs, so tirs itself is not handed to this stage.
                List<Tir> input = new ArrayList<>(tirs);
                input.addAll(testMethods);
                refinementLoop.refine(input, iterations, false);
            }
        } catch (BaseException ex) {
            exception = ex;
        }
        try {
            // Finally, refine the inputs of the first source with no iterations.
            if (!tirs.isEmpty()) {
                refinementLoop.refine(tirs, 0, true);
            }
        } catch (BaseException ex) {
            exception = ex;
        }

        // Results come from the loop's own collection, so tests refined in any stage count even if
        // a later stage failed. For example, if the second stage succeeds and the last stage
        // throws, the tests are returned and the exception is dropped.
        List<Tir> result = refinementLoop.getTirs();
        if (!result.isEmpty()) {
            return result;
        } else {
            // With assertions disabled and no exception recorded, an UnexpectedMessage is raised
            // instead.
            assert exception != null : "We should have produced either tests or one exception";
            if (exception == null) {
                throw new BaseException(
                        new UnexpectedMessage("No tests were produced and no stage failed"));
            }
            throw exception;
        }
    }

    /**
     * Keeps the input order and stops at the first name that cannot be loaded; both
     * ClassNotFoundException and LinkageError become a BaseException whose message comes from
     * diagnoseClassLoadingException, called with an empty list.
     */
    public static List<Class<?>> loadClasses(List<String> classNames, InMemoryClassLoader classLoader) {
        return classNames.stream()
                .map(
                        s -> {
                            try {
                                return classLoader.loadClass(s);
                            } catch (ClassNotFoundException | LinkageError e) {
                                throw new BaseException(
                                        LimitationExceptionUtil.diagnoseClassLoadingException(e, Collections.emptyList()));
                            }
                        })
                .collect(Collectors.toList());
    }
}
