package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A cookie a controller set on its response.
 */
public interface Cookie {

  String name();

  String value();

  boolean isSecure();

  boolean isHttpOnly();

  int maxAge();
}
