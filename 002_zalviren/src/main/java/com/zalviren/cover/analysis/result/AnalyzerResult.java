/*
 * Converts a raw analyzer output (Candidates) into an AnalysisResult, and also holds per-class
 * result data for listeners. analyze returns nothing for unresolved output. Otherwise it parses
 * the statistics and warnings through parseJson, then branches on whether the output is exact.
 * Exact output has its test cases parsed with a TirJsonParser bound to the session class loader; a
 * class-loading failure during that parse becomes an ErrorResult instead of an exception.
 * Non-exact output carries an error message to parse. The instance side is a holder whose warnings
 * and error are set after construction.
 */
package com.zalviren.cover.analysis.result;

import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.JsonParseErrorMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.combiner.code.TestCode;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Result of analysing a single class: class information, reflection data, combiner statistics,
 * warnings and an optional error.
 */
public class AnalyzerResult {
    /**
     * Taken from the ClassUnderTest at construction, so it matches classInfo's name as it was
     * then.
     */
    private String className;
    private ClassUnderTest classInfo;
    private ModuleLocation reflectionData;
    private TestCode combinerStats;
    private String sourceText;
    private List<String> warnings;
    /**
     * Stays null until setError is called; the constructor never assigns it.
     */
    private Throwable error;
    private Optional<BaseMessage> message;

    private AnalyzerResult() {
    }

    /**
     * Converts the raw analyzer output into an analysis result.
     *
     * @param sessionClassLoader supplies the session ClassLoader
     * @param rawResult          the raw {@link Candidates}
     */
    public static Optional<AnalysisResult> analyze(Supplier<ClassLoader> sessionClassLoader, Candidates rawResult) {
        // Unresolved output yields an empty Optional, not an ErrorResult, and nothing is parsed.
        if (rawResult.isUnresolved()) {
            return Optional.empty();
        }

        // Collected before the exact/non-exact branch, so success and error results alike carry
        // the same warnings.
        List<BaseMessage> warnings = new ArrayList<>();
        // Statistics are parsed first; a malformed value throws a BaseException before any warning
        // or test case is read.
        ExecutionSummary analysisStatistics = parseJson(
                rawResult.primaryName,
                ExecutionSummary::fromJson,
                "AnalyzerResult.analysisStatisticsJson");
        // Each extras entry becomes one BaseMessage, in order; one malformed entry aborts the
        // whole conversion.
        for (String warningJson : rawResult.extras) {
            warnings.add(parseJson(warningJson, BaseMessage::fromJson, "AnalyzerResult.warningsJson"));
        }

        if (rawResult.isExact()) {
            // The supplier is only invoked on the exact path, so non-exact output never needs the
            // session class loader.
            ClassLoaderProvider typeRef = new ClassLoaderProvider(sessionClassLoader.get());
            TirJsonParser registry = new TirJsonParser(typeRef);
            // Both handlers are registered before any test case is parsed and share the same
            // loader, so every case resolves its attributes the same way.
            registry.registerDiAttributeHandler(new SpringAttributeFactory(typeRef.getClassLoader()));
            registry.registerDiAttributeHandler(new MockitoFramework(typeRef.getClassLoader()));
            List<TestCase> testCases = new ArrayList<>();
            for (String json : rawResult.names) {
                try {
                    // A fresh JSONParser is used for each entry; a top level that is not a JSON
                    // object fails the cast and parseJson reports it as a parse error of this
                    // section.
                    testCases.add(parseJson(json,
                            string -> TestCase.fromJson((JSONObject) new JSONParser().parse(string), registry),
                            "AnalyzerResult.serializedTestCases"));
                } catch (BaseException e) {
                    // Only a class-loading message turns into an ErrorResult; test cases parsed so
                    // far are dropped, while statistics and warnings are kept. Any other
                    // BaseException propagates.
                    if (e.getBaseMessage() instanceof ClassLoadingMessage) {
                        return Optional.of(new AnalysisResult.ErrorResult(new MethodGroup(rawResult.methods),
                                analysisStatistics,
                                e.getBaseMessage(),
                                warnings));
                    } else {
                        throw e;
                    }
                }
            }

            // Reached only when every entry parsed; test cases keep the order of rawResult.names.
            return Optional.of(
                    new AnalysisResult.SuccessResult(new MethodGroup(rawResult.methods),
                            analysisStatistics,
                            testCases,
                            warnings));
        } else {
            // Non-exact output holds its error message as JSON in secondaryName.
            return Optional.of(new AnalysisResult.ErrorResult(
                    new MethodGroup(rawResult.methods),
                    analysisStatistics,
                    parseJson(rawResult.secondaryName, BaseMessage::fromJson, "AnalyzerResult.errorJson"),
                    warnings));
        }
    }

    /**
     * Wraps every exception from the parser, checked ones included, in a BaseException. The
     * section label identifies which raw field was malformed. A BaseException carrying a
     * class-loading message is rethrown unchanged.
     */
    private static <T> T parseJson(String s, StringTransformer<T> parser, String section) {
        try {
            return parser.transform(s);
        } catch (Exception e) {
            // A class-loading BaseException passes through unwrapped so analyze's catch can still
            // see its ClassLoadingMessage; wrapping it would turn it into a JSON parse error.
            if (e instanceof BaseException
                    && ((BaseException) e).getBaseMessage() instanceof ClassLoadingMessage) {
                throw (BaseException) e;
            }
            // The original exception is kept as the cause; its message may be null.
            throw new BaseException(new JsonParseErrorMessage(section, e.getMessage(), e));
        }
    }

    /**
     * Lets parsers throw checked exceptions, such as the ParseException of JSONParser.parse, so
     * parseJson can wrap them.
     */
    private interface StringTransformer<T> {
        T transform(String string) throws Exception;
    }

    /**
     * Builds an analyzer result.
     *
     * @param source     Source Code
     * @param classUnderTest java class under test
     * @param module     reflection data for class
     * @param stats      test statistics for class
     */
    public AnalyzerResult(
        final String source, final ClassUnderTest classUnderTest, final ModuleLocation module,
        final TestCode stats, Optional<BaseMessage> message, boolean test) {

        // Starts as an immutable empty list; callers replace it through setWarnings rather than
        // adding to it.
        this.warnings = Collections.emptyList();
        this.sourceText = source;
        // classUnderTest must not be null, since its name is read here.
        this.className = classUnderTest.getClassName();
        this.classInfo = classUnderTest;
        this.reflectionData = module;
        this.combinerStats = stats;
        this.message = message;
    }

    public String getClassName() {
        return className;
    }

    public TestCode getCombinerStats() {
        return combinerStats;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public ClassUnderTest getClassInfo() {
        return classInfo;
    }

    public String getSourceText() {
        return sourceText;
    }

    public ModuleLocation getReflectionData() {
        return reflectionData;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Optional<BaseMessage> getMessage() {
        return message;
    }
}
