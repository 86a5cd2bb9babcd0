/*
 * Turns one Candidates value from the analyzer into an optional AnalysisResult, and separately
 * decides whether a type is mockable by deferring to a MockabilityRule. parseResult first reads
 * the statistics and warning JSON. It then builds an ErrorResult when the value is not exact;
 * otherwise it parses every test case with a TirJsonParser bound to the supplied class loader and
 * builds a SuccessResult. Each JSON string goes through parseJsonField, which turns a parse
 * failure into a BaseException that names the field. Class-loading failures are the exception:
 * they pass through unchanged, so parseResult can report them as an ErrorResult.
 */
package com.zalviren.cover.analysis.dummy;

import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResult.ErrorResult;
import com.zalviren.cover.analysis.AnalysisResult.SuccessResult;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.JsonParseErrorMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.stacktrace.ExpressionPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AnalysisResultParser implements ExpressionPredicate {

    private AnalysisResultParser() {
    }

    /**
     * Helper method that parses a generation result from the AnalyzerResult
     */
    public static Optional<AnalysisResult> parseResult(
        Supplier<ClassLoader> classLoaderSupplier, Candidates analyzerResult) {
        // An unresolved value yields an empty Optional, which the iterator in ServiceAnalyzer
        // takes as the end of its stream.
        if (analyzerResult.isUnresolved()) {
            // Intermediate result without content.
            return Optional.empty();
        }

        // Parse statistics common to all AnalysisResult instances.
        List<BaseMessage> warnings = new ArrayList<>();
        // Statistics and warnings are parsed before the exactness check so that both error and
        // success results carry them; a failure here is not caught and propagates as a
        // BaseException instead of becoming an ErrorResult.
        ExecutionSummary statistics =
                parseJsonField(analyzerResult.primaryName,
                        ExecutionSummary::fromJson,
                        "AnalyzerResult.analysisStatisticsJson");
        for (String warningsJson : analyzerResult.extras) {
            warnings.add(
                    parseJsonField(warningsJson,
                            BaseMessage::fromJson,
                            "AnalyzerResult.warningsJson"));
        }

        // A non-exact value reports secondaryName, parsed as a message, as the error, and the
        // class loader supplier is never called on this path.
        if (!analyzerResult.isExact()) {
            return Optional.of(
                    new ErrorResult(new MethodGroup(analyzerResult.methods),
                            statistics,
                            parseJsonField(analyzerResult.secondaryName,
                                    BaseMessage::fromJson,
                                    "AnalyzerResult.errorJson"),
                            warnings));
        }
        // The supplier is called once per exact result, and both handlers are registered before
        // the loop so every test case parse can use them.
        ClassLoaderProvider classLoader = new ClassLoaderProvider(classLoaderSupplier.get());
        TirJsonParser parser = new TirJsonParser(classLoader);
        parser.registerDiAttributeHandler(new SpringAttributeFactory(classLoader.getClassLoader()));
        parser.registerDiAttributeHandler(new MockitoFramework(classLoader.getClassLoader()));
        List<TestCase> testCases = new ArrayList<>();
        for (String testCaseJson : analyzerResult.names) {
            try {
                TestCase testCase =
                        parseJsonField(testCaseJson,
                                json -> TestCase.fromJson((JSONObject) new JSONParser().parse(json),
                                        parser),
                                "AnalyzerResult.serializedTestCases");
                testCases.add(testCase);
            } catch (BaseException be) {
                // A class-loading failure stops the loop and returns an ErrorResult, dropping any
                // test cases already parsed; any other BaseException, such as a wrapped JSON
                // error, propagates to the caller.
                if (be.getBaseMessage() instanceof ClassLoadingMessage) {
                    return Optional.of(
                            new ErrorResult(new MethodGroup(analyzerResult.methods), statistics,
                                    be.getBaseMessage(), warnings));
                }
                throw be;
            }
        }
        return Optional.of(
                new SuccessResult(new MethodGroup(analyzerResult.methods),
                        statistics,
                        testCases, warnings));
    }

    /**
     * Any exception, checked or unchecked, is rethrown as a BaseException whose message names the
     * field that failed; a BaseException carrying a class-loading message is rethrown unchanged.
     */
    private static <T> T parseJsonField(String data,
                                        StringTransformer<T> parser,
                                        String errorMessage) {
        // For example, if BaseMessage.fromJson throws for a warnings string, the caller gets a
        // BaseException whose JsonParseErrorMessage holds "AnalyzerResult.warningsJson", the
        // original message and the original exception.
        try {
            return parser.transform(data);
        } catch (Exception ex) {
            if (ex instanceof BaseException
                    && ((BaseException) ex).getBaseMessage() instanceof ClassLoadingMessage) {
                throw (BaseException) ex;
            }
            throw new BaseException(
                new JsonParseErrorMessage(errorMessage, ex.getMessage(), ex));
        }
    }

    public AnalysisResultParser(MockabilityRule mockistRule, Class<?> ignored) {
        this.mockistRule = mockistRule;
    }

    /** The rule that decides mockability. */
    private MockabilityRule mockistRule;

    @Override
    public boolean test(TypeDescriptor2 type, boolean previouslyMockable) {
        // Use the rule's decision, with the previous value as fallback.
        return mockistRule.decide(type).toBoolean(previouslyMockable);
    }

    /**
     * transform may throw checked exceptions, so a lambda that calls JSONParser.parse, which
     * declares ParseException, can be passed in without its own try block; parseJsonField catches
     * them all.
     */
    private interface StringTransformer<T> {
        T transform(String data) throws Exception;
    }
}
