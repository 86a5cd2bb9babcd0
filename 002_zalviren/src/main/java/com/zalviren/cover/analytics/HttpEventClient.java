/*
 * Posts payloads as JSON over JAX-RS. The payload is serialised with a Jackson ObjectMapper and
 * sent with a JSON Accept header. Non-2xx responses and transport failures are turned into
 * RequestException. A successful Response is returned open, so the caller is responsible for
 * closing it.
 */
package com.zalviren.cover.analytics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLInitializationException;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.slf4j.Logger;

import com.zalviren.cover.logging.LogConfig;

public class HttpEventClient {
  private static final Logger logger = LogConfig.getLoggerFor(HttpEventClient.class);

  private final ObjectMapper mapper;
  private final Client client;

  public HttpEventClient() {
    // Passing false leaves the client builder's default SSL settings in place.
    this(false);
  }

  private HttpEventClient(boolean allowSelfSignedCert) {
    mapper = new ObjectMapper();
    client = createClient(allowSelfSignedCert);
  }

  /**
   * Serialisation happens before any request is made, so a payload Jackson cannot write fails
   * without network traffic.
   */
  public final Response post(URI uri, Object payload) {
    try {
      return sendRequest(
          uri, Entity.json(mapper.writeValueAsString(payload)), MediaType.APPLICATION_JSON_TYPE);
    } catch (JsonProcessingException e) {
      throw new RequestException("Unable to convert payload to JSON", e, uri);
    }
  }

  private Response sendRequest(URI uri, Entity<?> entity, MediaType mediaType) {
    // Build the request with JAXRS library.
    WebTarget target = client.target(uri);
    Invocation.Builder builder = target.request();
    builder.accept(mediaType);
    try {
      Response response = builder.post(entity);
      // Any status outside 2xx is an error, including redirects. The response is closed first so
      // its connection is released before throwing.
      if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        int status = response.getStatus();
        response.close();
        throw new RequestException(status, uri);
      }
      return response;
    } catch (ProcessingException pe) {
      // Only the underlying cause of the ProcessingException is kept in the new exception.
      throw new RequestException("Request failed to get a response", pe.getCause(), uri);
    }
  }

  private static Client createClient(boolean allowSelfSignedCert) {
    ClientBuilder clientBuilder = ClientBuilder.newBuilder();

    // A custom SSL context is installed only when the flag is true; otherwise the builder's
    // defaults apply.
    if (allowSelfSignedCert) {
      try {
        clientBuilder.sslContext(
            new SSLContextBuilder()
                .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                .build());
      } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
        throw new SSLInitializationException(
            "Failed to initialize SSLContext with TrustSelfSignedStrategy", e);
      }
    }

    return clientBuilder.build();
  }
}
