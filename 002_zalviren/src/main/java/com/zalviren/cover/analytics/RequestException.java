/*
 * Unchecked failure of an HTTP request whose message always begins with the request URI, followed
 * by either a description or a status code.
 */
package com.zalviren.cover.analytics;

import java.net.URI;

public final class RequestException extends RuntimeException {

  RequestException(String message, Throwable cause, URI requestURI) {
    super(String.format("Request to URI: %s. %s.", requestURI, message), cause);
  }

  public RequestException(int responseCode, URI requestURI) {
    super(String.format("Request to URI: %s. Received status code: %s", requestURI, responseCode));
  }
}
