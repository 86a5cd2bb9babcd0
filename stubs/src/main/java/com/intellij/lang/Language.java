/*
 * Stand-in for the IntelliJ platform's com.intellij.lang.Language (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A language the host knows. */
public class Language {
  private static final Map<String, Language> BY_ID = new ConcurrentHashMap<>();
  private final String id;

  protected Language(String id) {
    this.id = id;
    BY_ID.put(id, this);
  }

  public static Language findLanguageByID(String id) {
    return id == null ? null : BY_ID.get(id);
  }

  public String getID() {
    return id;
  }

  public com.intellij.openapi.fileTypes.FileType getAssociatedFileType() {
    return null;
  }

  @Override
  public String toString() {
    return "Language: " + id;
  }
}
