package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

/**
 * The request mapping of a Spring controller method.
 */
public interface ControllerRequestMapping {

  /**
   * @return the route template, e.g. "/owners/{id}"
   */
  String getRoute();

  /**
   * @return the HTTP methods mapped, lower case, empty when any method is mapped
   */
  List<String> getHTTPMappings();
}
