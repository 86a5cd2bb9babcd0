/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.content.ContentManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;

/** The tabs of a tool window. */
public class ContentManager {
  private final List<Content> contents = new ArrayList<>();
  private Content selected;

  public ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }

  public void addContent(Content content) {
    contents.add(content);
  }

  public void removeContent(Content content, boolean dispose) {
    contents.remove(content);
  }

  public void setSelectedContent(Content content, boolean requestFocus, boolean forced) {
    selected = content;
  }

  public void setSelectedContent(Content content) {
    selected = content;
  }

  public Content getSelectedContent() {
    return selected;
  }

  public Content[] getContents() {
    return contents.toArray(new Content[0]);
  }

  public int getContentCount() {
    return contents.size();
  }
}
