package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * What a controller answered to a replayed MockMvc request: the members MockMvcAssertions asserts
 * on, as Spring's MvcResult and MockHttpServletResponse give them.
 */
public interface ReplayResults {

  int getStatus();

  /** The model and view of the response; null where the controller gave none. */
  @Nullable
  ModelAndView getModel();

  /** The same model and view, read for its view. */
  @Nullable
  ModelAndView getView();

  @Nullable
  String getContentType();

  String getContent();

  @Nullable
  String getForwardedUrl();

  @Nullable
  String getRedirectedUrl();

  List<Cookie> getCookies();

  /** Spring's ModelAndView of the user's Spring version. */
  interface ModelAndView {
    Map<String, Object> getModelMap();

    /** The view name (a String) or the view object. */
    Object getView();
  }
}
