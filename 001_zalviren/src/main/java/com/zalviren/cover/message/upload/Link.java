package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;

/**
 * One entry of the "_links" object in the upload server's reply, e.g. {"href": "http://..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {
  public final URL href;

  public Link(@JsonProperty("href") URL href) {
    this.href = href;
  }
}
