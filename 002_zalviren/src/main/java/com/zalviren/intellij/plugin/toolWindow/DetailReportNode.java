/*
 * Renders a report node with an empty summary and a failure section that is one flat list of
 * method links, marking highlighted ones, instead of the base class's title groups.
 */
package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.cover.events.HtmlLinks;
import com.zalviren.intellij.plugin.messages.Messages2;

import java.text.MessageFormat;
import java.util.Set;

public final class DetailReportNode extends ReportNode {
  public DetailReportNode(final String name) {
    super(name);
  }

  public DetailReportNode(final String name, final TestStatus status) {
    super(name, status);
  }

  @Override
  protected final void appendFailures(final StringBuilder sb) {
    final Set<MessageItem> messages = getFailures();
    // Unlike the base version, this heading is written even with no failures, showing a count of
    // zero.
    sb.append("<h2>").append(MessageFormat.format(Messages2.DETAIL_FAILURES_TITLE, messages.size())).append("</h2>\n");
    if (messages.isEmpty()) {
      sb.append("<p>").append(Messages2.NO_FAILURES_MESSAGE).append("</p>\n");
      return;
    }

    sb.append("<ul>\n");
    // The sorted set orders items by method, then title, then detail, so a method with two
    // different failures is listed twice.
    for (MessageItem message : messages) {
      sb.append("<li>").append(HtmlLinks.methodLink(message.getMethod()));
      if (message.isHighlighted()) {
        sb.append(" ").append(Messages2.HIGHLIGHTED_MARKER);
      }
      sb.append("</li>\n");
    }
    sb.append("</ul>\n");
  }

  @Override
  protected final void appendSummary(final StringBuilder sb) {
    // Show no summary just the details.
  }
}
