package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A parameter of a Spring controller method, as the request binds it.
 */
public interface ControllerMethodParam {

  /**
   * @return the name the request gives the parameter under
   */
  String getName();
}
