/*
 * Connects test generation to a remote text-completion service. buildRequest joins three prompt
 * parts into one prompt string: the instruction sentence, the class source and stubs of related
 * classes. The response is read as OpenAiResponse, as getResponseClass declares. convertResponse
 * turns the first completion into a test case. The generated code is not parsed. Once missing
 * imports are added, its text is embedded as a string constant. That constant is used in a single
 * act step, built in the environment of the group's representative method.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.imports.ImportRewriter;
import com.zalviren.cover.remote_ai.client.prompt.ExplanationBuilder;
import com.zalviren.cover.remote_ai.client.prompt.MessageList;
import com.zalviren.cover.remote_ai.client.prompt.SourceIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.quality.RemoteAiTestQuality;
import com.zalviren.tir.typeresolve.TypeResolver;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.net.URI;

import org.slf4j.Logger;

public class OpenAiClient extends RemoteAiClient {
    private static final Logger logger = LogSupport.getLogger(OpenAiClient.class);

    @Override
    public URI getEndpoint() {
        // The system property cover.remote_ai.endpoint overrides the default. It is read on every
        // call, so a change applies to the next request.
        return URI.create(System.getProperty("cover.remote_ai.endpoint", "http://localhost:8091/v1/completions"));
    }

    @Override
    public Class<? extends RemoteAiResponse> getResponseClass() {
        return OpenAiResponse.class;
    }

    @Override
    public TestCase convertResponse(Configuration configuration, ClassInfoIndex classInfoIndex, ClassLoaderProvider clp,
                                  TypeResolver typeResolver, MethodGroup methodGroup, RemoteAiResponse response) {
        // The cast relies on the response having been read into the class that getResponseClass
        // returns.
        final OpenAiResponse gptResponse = (OpenAiResponse)response;
        // Token counts are only logged at debug level and have no effect on the result.
        logger.debug("Open AI tokens used: {} (request: {}, response: {})",
                gptResponse.getUsage().getTotalTokens(),
                gptResponse.getUsage().getPromptTokens(),
                gptResponse.getUsage().getCompletionTokens());
        // The environment pairs the representative method's class, resolved to a type, with the
        // method itself. Both are loaded through the provider's class loader, and no type bounds
        // are given. Its defining type later supplies the package for import rewriting.
        final Environment environment =
                Environment.create(
                        typeResolver.resolve(methodGroup.getRepresentativeMethod().getClass(clp.getClassLoader())),
                        methodGroup.getRepresentativeMethod().resolve(clp.getClassLoader()), new Bound[0]);
        final TestTirBuilder tirBuilder = TestTirBuilder.create(clp);
        gptResponse.getChoices().get(0).getText();
        // Only the first choice is used; an empty choice list makes get(0) throw. ImportRewriter
        // receives the completion text, the package of the class under test, the configuration and
        // the class index.
        final ImmediateExpression expression = tirBuilder.immediate(TypeTerms.stringType,
                ImportRewriter.addMissingImports(
                        gptResponse.getChoices().get(0).getText(),
                        ClassNames.getPackageName(environment.getDefiningType().getClassName()),
                        configuration,
                        classInfoIndex));
        // The act has exactly one step: a toString call, with descriptor ()Ljava/lang/String;, on
        // the string constant. So the completion stays a string value rather than becoming parsed
        // statements.
        final Tir tir =
                tirBuilder.actWithSteps(
                        environment,
                        java.util.Collections.singletonList(
                                tirBuilder.invokeInstance(TypeTerms.stringType, "toString", "()Ljava/lang/String;", expression)));
        // Each converted response gets its own RemoteAiTestQuality instance.
        return new TestCase(tir, new RemoteAiTestQuality());
    }

    @Override
    public RemoteAiRequest buildRequest(
            MethodGroup group, Configuration configuration, ClassInfoIndex classInfoIndex, SourceIndex sourceIndex) {
        // Part order sets prompt order. Building ClassSourcePrompt throws when the source cannot
        // be loaded, so no request is built for such a class.
        final MessageList context =
                new ExplanationBuilder()
                        .addPart(new TestInstructionPrompt(group, configuration))
                        .addPart(new ClassSourcePrompt(group, sourceIndex))
                        .addPart(new RelatedClassesPrompt(group, classInfoIndex, sourceIndex))
                        .build();
        // The whole message list becomes the single prompt string of the request.
        return new OpenAiRequest(context.toString());
    }
}
