/*
 * Base type for upload outcomes: each subclass supplies its own text through getMessage, and all
 * share a list of warnings gathered during the upload.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of all messages to do with upload
 */
public abstract class UploadMessage extends BaseMessage {

  /**
   * Starts empty and mutable; subclasses and callers add exceptions to it directly.
   */
  public List<Exception> uploadWarnings = new ArrayList<>();

  /**
   * True when at least one warning is present.
   */
  public boolean hasUploadWarnings() {
    if (!uploadWarnings.isEmpty()) {
      return true;
    }
    return false;
  }

  @Override
  @JsonIgnore
  public abstract String getMessage();
}
