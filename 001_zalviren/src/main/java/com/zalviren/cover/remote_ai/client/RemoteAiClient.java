package com.zalviren.cover.remote_ai.client;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.prompt.SourceIndex;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.typeresolve.TypeResolver;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client for interacting with a remote AI service.
 *
 * @param <AiRequest> - the type of the request
 * @param <AiResponse> - the type of the response
 */
public abstract class RemoteAiClient<AiRequest extends RemoteAiRequest, AiResponse extends RemoteAiResponse> {

  /**
   * Read once when the class loads, so later changes to the variable are not seen. It is null when
   * unset, and send then puts "DUMMY" in the header.
   */
  @Nullable
  private static final String apiToken = System.getenv("DIFFBLUE_REMOTE_AI_TOKEN");

  /**
   * Builds a Request instance that is able to be send via the client itself
   * @param methodGroup The method group
   * @param configuration The configuration
   * @param classInfoIndex The classinfo index
   * @param sourceIndex the java source index
   * @return the request
   */
  public abstract AiRequest buildRequest(MethodGroup methodGroup, Configuration configuration, ClassInfoIndex classInfoIndex, SourceIndex sourceIndex);

  /**
   * Converts a response from the remote AI service into a test case
   * @param configuration The configuration
   * @param classInfoIndex The classinfo index
   * @param classLoaderProvider The classloader provider
   * @param typeResolver The type transformer
   * @param methodGroup The method group
   * @param response The response it self
   * @return A test case
   */
  public abstract TestCase convertResponse(Configuration configuration, ClassInfoIndex classInfoIndex, ClassLoaderProvider classLoaderProvider, TypeResolver typeResolver, MethodGroup methodGroup, AiResponse response);

  /**
   * Returns the endpoint in which to send the request to the remote AI service
   * @return The endpoint
   */
  protected abstract URI getEndpoint();

  /**
   * Returns the class the response entity is read as
   * @return The response class
   */
  protected abstract Class<? extends RemoteAiResponse> getResponseClass();

  /**
   * Sends the provided request to the remote AI service.
   * @param request - the request to send to the AI service
   * @return the AI response
   */
  public final AiResponse send(AiRequest request) {

    // Create the client with custom timeout values
    ClientBuilder b;
    Client client = (b = ClientBuilder.newBuilder()).build();
    // Jersey reads both values in milliseconds: 5 s to connect and 20 s to read.
    client.property("jersey.config.client.connectTimeout", 5000);
    client.property("jersey.config.client.readTimeout", 20000);
    WebTarget target = client.target(getEndpoint());

    // Add custom headers
    Invocation.Builder invocation = target
          .request(MediaType.APPLICATION_JSON)
          .header("Authorization", "Bearer " + Optional.ofNullable(apiToken).orElse("DUMMY"));

    // 'Send' the request
    Entity<AiRequest> entity = Entity.entity(request, MediaType.APPLICATION_JSON);
    
    try {
      Response response;
      // Only exactly 200 counts as success. Any other status, including other 2xx codes, is raised
      // as a failure.
      if ((response = invocation.post(entity)).getStatus() != 200) {
        throw new BaseException(
          new UnexpectedMessage("Request failed: " + response));
      }
      // The cast is unchecked because AiResponse is erased. If getResponseClass returns a class
      // not assignable to AiResponse, the ClassCastException appears only where the caller uses
      // the result.
      return (AiResponse) response.readEntity(getResponseClass());

    } catch (Exception e) {
      // Every exception is rewrapped here, including the BaseException thrown above for a bad
      // status. The new message keeps e's message and e's cause, not e itself.
      throw new BaseException(new UnexpectedMessage(e.getMessage(), e.getCause()));
    } finally {
      client.close();
    }
  }
}
