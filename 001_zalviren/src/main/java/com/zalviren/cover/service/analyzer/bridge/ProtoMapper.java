package com.zalviren.cover.service.analyzer.bridge;

import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.analyzer.errors.AnalysisResponse;
import com.zalviren.cover.service.analyzer.errors.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.errors.AnalyzerState;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.zalviren.cover.service.analyzer.errors.ErrorResponse;
import com.zalviren.cover.service.analyzer.errors.ConfigurationProto;
import com.zalviren.cover.service.analyzer.errors.MethodIdentifiers;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps between analyzer config/methods/results from/to the protobuf representations.
 */
public final class ProtoMapper {
    /**
     * Only static mapping helpers, so instances are never created.
     */
    private ProtoMapper() {}

    /**
     * @param state True or False response.
     * @return Message with specified state.
     */
    public static AnalyzerState toFlagMessage(boolean state) {
        return AnalyzerState.newBuilder().setState(state).build();
    }

    /**
     * @param config Annotation Finder configuration.
     * @return The Annotation Finder for given configuration.
     */
    public static AnnotationFinder toAnnotationFinder(AnalyzerConfig config) {
        // The analyzer settings travel as one JSON string inside ConfigurationProto and are rebuilt here;
        // toConfigRequest produces this string with Configuration.toJSON.
        ConfigurationProto prop = config.getConfigurationProto();
        Configuration configuration = Configuration.fromJSON(prop.getJsonContent());
        final AnnotationFinder annotationFinder = new AnnotationFinder(configuration);
        annotationFinder.tag = config.getModule();
        // Protobuf string fields read back as "" when unset, never null, so an empty value means
        // no dummy was sent and the finder's own overrideValue is left as it is.
        if (!config.getDummy().isEmpty()) {
            annotationFinder.overrideValue = config.getDummy();
        }
        annotationFinder.label = config.getLogLevel();
        return annotationFinder;
    }

    /**
     * @param methodIdentifiers Specifies methodsToAnalyze to be analysed.
     * @return Methods to be analysed.
     */
    public static MethodsUnderTest toMethodsToAnalyze(MethodIdentifiers methodIdentifiers) {
        // Each identifier is parsed with MethodSignature::parse, the reverse of toSignatureString
        // used by toMethodsUnderTest, and the list order is kept.
        return new MethodsUnderTest(methodIdentifiers.getMethodIdentifiersList().stream()
            .map(MethodSignature::parse)
            .collect(Collectors.toList()));
    }

    /**
     * @param requestId Identifier of analysis request.
     * @return Standard error response when no error was returned.
     */
    public static ErrorResponse toResponseForRequest(int requestId) {
        return ErrorResponse.newBuilder()
            .setRequestIdentifier(requestId)
            .build();
    }

    /**
     * @param exception Server-side exception.
     * @return An error response with specified exception.
     */
    public static ErrorResponse toErrorResponse(BaseException exception) {
        return ErrorResponse.newBuilder()
            .setErrorJson(toErrorJson(exception))
            .build();
    }

    /**
     * @param response Generic service response.
     * @return The request's identifier.
     * @throws BaseException thrown on error report.
     */
    public static int extractRequestIdentifier(ErrorResponse response)  {
        // The error check runs first, so a response carrying error JSON throws here and its
        // request identifier is never read; toErrorResponse sets no identifier at all.
        throwIfErrorJson(response.getErrorJson());
        return response.getRequestIdentifier();
    }

    /**
     * @param analysisResults Results of analysis operation.
     * @return A analysis response
     */
    public static AnalysisResponse toAnalyzeResponse(Candidates analysisResults) {
        // This assert only runs with -ea; without it a null argument fails at the first field
        // access.
        assert analysisResults != null : "Non-null AnalyzerResult expected";

        final AnalysisResponse.AnalysisResponseBuilder responseBuilder = AnalysisResponse.newBuilder();
        // handle methods
        if (analysisResults.methods != null) {
            final List<String> methodIds = analysisResults.methods
                .stream()
                .map(MethodSignature::toSignatureString)
                .collect(Collectors.toList());
            responseBuilder.addAllMethodIdentifiers(methodIds);
        }
        // handle names
        if (analysisResults.names != null) {
            // addTestCasesBuilder already attaches the new entry to the response, so the value
            // returned by build() is not used.
            analysisResults.names.forEach(name ->
                responseBuilder
                .addTestCasesBuilder().setJson(name).build());
        }
        // handle stats, json of
        if (analysisResults.primaryName != null) {
            responseBuilder.setAnalysisStatistics(analysisResults.primaryName);
        }
        // handle error, json of
        if (analysisResults.secondaryName != null) {
            responseBuilder.setErrorJson(analysisResults.secondaryName);
        }
        // handle warnings, json of
        if (analysisResults.extras != null) {
            responseBuilder.addAllWarningsJson(analysisResults.extras);
        }
        // fromAnalyzeResponse reads these two flags: not present gives Candidates.empty(), and
        // success picks Candidates.of over Candidates.ofNamed.
        responseBuilder
            .setPresent(!analysisResults.isUnresolved())
            .setSuccess(analysisResults.isExact());
        return responseBuilder.build();
    }

    /**
     * @param config Annotation finder config.
     * @return A analyzer config object
     */
    public static AnalyzerConfig toConfigRequest(AnnotationFinder config) {
        assert config != null : "Non-null AnalyzerConfig expected";

        final AnalyzerConfig.Builder requestBuilder = AnalyzerConfig.newBuilder();
        final AnalyzerConfig.Builder configProto = requestBuilder
            .setConfigurationProto(ConfigurationProto.newBuilder()
                .setJsonContent(config.configuration.toJSON())
                .build())
            .setModule(config.tag)
            .setLogLevel(config.label);
        // sets dummy if present
        if (config.overrideValue != null) {
            configProto.setDummy(config.overrideValue);
        }
        return configProto.build();
    }

    /**
     * @param methodsUnderTest List of methods to analyze for sending.
     * @return Method identifiers protobuf.
     */
    public static MethodIdentifiers toMethodsUnderTest(List<MethodSignature> methodsUnderTest) {
        assert methodsUnderTest != null : "Non-null methodsUnderTest expected";
        return MethodIdentifiers.newBuilder()
            .addAllMethodIdentifiers(methodsUnderTest.stream()
                .map(MethodSignature::toSignatureString)
                .collect(Collectors.toList()))
            .build();
    }

    /**
     * @param response The response from analysis.
     * @return Results of analysis.
     */
    public static Candidates fromAnalyzeResponse(AnalysisResponse response) {
        // An unresolved result always maps to Candidates.empty(), whatever else the response
        // holds.
        if (!response.getPresent()) {
            return Candidates.empty();
        }
        // The success branch keeps the test cases but not the error JSON, and the failure branch
        // the reverse. Fields left null when sending arrive here as empty strings or lists.
        return response.getSuccess() ? Candidates.of(
            response.getMethodIdentifiersList().stream()
                .map(MethodSignature::parse)
                .collect(Collectors.toList()),
            response.getTestCasesList().stream()
                .map(AnalysisResponse.TestCase::getJson)
                .collect(Collectors.toList()),
            response.getAnalysisStatistics(), // stats json of
            response.getWarningsJsonList()
        ) : Candidates.ofNamed(
            response.getMethodIdentifiersList().stream()
                .map(MethodSignature::parse)
                .collect(Collectors.toList()),
            response.getAnalysisStatistics(),
            response.getErrorJson(),
            response.getWarningsJsonList()
        );
    }

    /**
     * @param exception Server exception.
     * @return Protobuf of exception.
     */
    public static ErrorReport toErrorMessage(BaseException exception) {
        ErrorReport.ErrorReportBuilder response = ErrorReport.newBuilder();
        response.setErrorJson(toErrorJson(exception));
        return response.build();
    }

    /**
     * @param report Error report from analyser.
     * @throws BaseException when error is set from analyser.
     */
    public static void rethrowError(ErrorReport report) {
        throwIfErrorJson(report.getErrorJson());
    }

    /**
     * If the message cannot be serialized, "{}" is sent instead. It is not blank, so
     * throwIfErrorJson on the receiving side still raises an exception.
     */
    private static String toErrorJson(BaseException exception) {
        try {
            return exception.getBaseMessage().jsonOf();
        } catch (Exception e) {
            // The serializer throws its IOException undeclared (@SneakyThrows).
            if (!(e instanceof IOException)) {
                throw e;
            }
            return "{}";
        }
    }

    /**
     * Null, empty or whitespace-only JSON means no error. Anything else always ends in a
     * BaseException: the decoded message, or an UnexpectedMessage wrapping the decoding
     * IOException.
     */
    private static void throwIfErrorJson(String jsonRep) {
        try {
            if (StringUtils.isBlank(jsonRep)) {
                return;
            }
            throw new BaseException(BaseMessage.fromJson(jsonRep));
        } catch (Exception e) {
            // The serializer throws its IOException undeclared (@SneakyThrows).
            if (!(e instanceof IOException)) {
                throw e;
            }
            throw new BaseException(new UnexpectedMessage("Cannot decode" + jsonRep, e));
        }
    }
}
