/*
 * Adapts the generic remote AI client to a text completions endpoint. buildRequest puts three text
 * fragments into a prompt in a fixed order: instructions, the source of the class under test, then
 * related classes. It sends the prompt's text as an OpenAiRequest. parseResponse takes the first
 * completion choice and completes it into source text. It then returns that text as a call of the
 * class's representative method, wrapped as a TIR expression. getResponseClass names
 * OpenAiResponse, which is the type parseResponse casts its argument to.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.prompt.Prompt;
import com.zalviren.cover.remote_ai.client.prompt.PromptBuilder;
import com.zalviren.cover.remote_ai.client.prompt.SourceFinder;
import com.zalviren.cover.remote_ai.client.source.SourceCompleter;
import com.zalviren.matching.MemberMatcher;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.TirFactory;
import com.zalviren.tir.TirResult;
import com.zalviren.tir.context.TirContext;
import com.zalviren.tir.types.ResolvedInvocation;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.core.TypeFactory;
import com.zalviren.tir.types.core.TypeRef;
import com.zalviren.tir.values.TirValue;

import java.net.URI;
import java.util.Collections;

import org.slf4j.Logger;

public class OpenAiClient extends RemoteAiClient {
  private static final Logger LOG = LogConfig.getLoggerFor(OpenAiClient.class);

  @Override
  public final URI getEndpoint() {
    // The endpoint is a fixed constant, and no configuration value changes it.
    return URI.create("https://api.openai.com/v1/completions");
  }

  @Override
  public final Class<? extends RemoteAiResponse> getResponseClass() {
    return OpenAiResponse.class;
  }

  @Override
  public final TirResult parseResponse(
      Configuration configuration,
      MemberMatcher blacklist,
      TypeRef typeRef,
      TypeFactory typeFactory,
      ClassUnderTest classUnderTest,
      RemoteAiResponse remoteAiResponse) {
    // The cast holds only when the response was built as the class named by getResponseClass. Any
    // other RemoteAiResponse subtype throws ClassCastException here.
    OpenAiResponse openAiResponse = (OpenAiResponse) remoteAiResponse;
    // Token usage is only logged at debug level and has no effect on the result.
    LOG.debug(
        "Open AI tokens used: {} (request: {}, response: {})",
        openAiResponse.getUsage().getTotalTokens(),
        openAiResponse.getUsage().getPromptTokens(),
        openAiResponse.getUsage().getCompletionTokens());
    // Resolves the representative method of the class under test against its declaring type. Both
    // are loaded through the type reference's class loader, so the invocation's result type names
    // the type the completed source must produce.
    ResolvedInvocation invocation =
        typeFactory.resolve(
                typeFactory.typeOf(classUnderTest.getRepresentativeMethod().getClass(typeRef.getClassLoader())),
                classUnderTest.getRepresentativeMethod().getMethod(typeRef.getClassLoader()))
            .toInvocation();

    TirFactory tirFactory = TirFactory.create(typeRef);
    // wrap the completed source text as a TIR value.
    openAiResponse.getChoices().get(0).getText();
    // Only the first choice is used, so an empty choice list throws from get(0). SourceCompleter
    // receives the completion text, the source name of the invocation's result type, the
    // configuration and the blacklist. The string it returns becomes a TIR string value.
    TirValue returnValue =
        tirFactory.stringValue(
            SourceCompleter.completeSource(
                openAiResponse.getChoices().get(0).getText(),
                NameUtils.toSourceName(invocation.getResult().getTypeName()),
                configuration,
                blacklist));
    // construct the TIR for calling toString() on that value.
    TirExpression returnExpr =
        tirFactory.call(
            invocation,
            Collections.singletonList(
                tirFactory.callMethod(
                    TypeInfoFactory.STRING, "toString", "()Ljava/lang/String;", returnValue)));
    // The expression is paired with a fresh, empty TirContext.
    return new TirResult(returnExpr, new TirContext());
  }

  @Override
  public final RemoteAiRequest buildRequest(
      ClassUnderTest classUnderTest, Configuration configuration, MemberMatcher blacklist, SourceFinder sourceFinder) {
    // Fragment order fixes the prompt's layout: instruction sentence first, then the class's own
    // source, then the source of classes it references. SourceCodePrompt throws when no source is
    // found, so building fails before any request object exists.
    Prompt prompt = new PromptBuilder()
            .add(
                    new TestInstructionPrompt(classUnderTest, configuration))
            .add(
                    new SourceCodePrompt(classUnderTest, sourceFinder))
            .add(
                    new RelatedClassesContext(classUnderTest, blacklist, sourceFinder))
            .build();
    return new OpenAiRequest(prompt.toString());
  }
}
