/*
 * Pairs a method with its highlight flag and writes the pair as one HTML list item.
 */
package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.HtmlLinks;
import com.zalviren.intellij.plugin.messages.Messages2;

import java.util.Comparator;
import java.util.Objects;

/**
 * Item containing information about possibly highlighted test method.
 */
public final class MethodItem implements Comparable<MethodItem> {
  private final Member method;
  private final boolean flagged;

  MethodItem(final Member method, final boolean flagged) {
    this.method = method;
    this.flagged = flagged;
  }

  public final Member getMethod() {
    return method;
  }

  public final void appendHtml(final StringBuilder sb) {
    sb.append("<li>").append(HtmlLinks.methodLink(method));
    if (flagged) {
      sb.append(" ").append(Messages2.HIGHLIGHTED_MARKER);
    }
    sb.append("</li>\n");
  }

  @Override
  public final int hashCode() {
    return Objects.hash(method);
  }

  @Override
  public final boolean equals(final Object o) {
    // Equality ignores the flag, so two items for the same method are equal whatever their
    // highlight.
    return Objects.equals(this.method, ((MethodItem)o).method);
  }

  @Override
  public final int compareTo(final MethodItem o) {
    // Sorted sets of these items compare only the method, so adding a method already present keeps
    // the first item and its flag.
    return Comparator.comparing(MethodItem::getMethod).compare(this, o);
  }
}
