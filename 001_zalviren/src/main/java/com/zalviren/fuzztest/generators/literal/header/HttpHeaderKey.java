package com.zalviren.fuzztest.generators.literal.header;

/**
 * The value of a request for an HTTP request header's value: the header's name, as a controller
 * test asks for it (MvcTestGenerator.findCandidate).
 */
public final class HttpHeaderKey {

  public final String name;

  public HttpHeaderKey(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "header " + name;
  }
}
