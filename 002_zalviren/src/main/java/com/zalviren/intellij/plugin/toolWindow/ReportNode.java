package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.HtmlLinks;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.exceptionreporting.MessageVisibility;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.ui.styles.ReportStyles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Node in the tree that gives status message for each test while generating.
 */
public class ReportNode extends DefaultMutableTreeNode {
  private static final ExceptionFormatter formatter = ExceptionFormatter.getInstance();
  private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
  private static final String htmlHeader;

  static {
    String css = "";
    final String cssPath = "/css/output.css";
    try (final InputStream is = ReportStyles.class.getResourceAsStream(cssPath)) {
      if (is != null) {
        css = IOUtils.toString(is, StandardCharsets.UTF_8);
      }
    } catch (IOException ignored) {
      // Without the CSS the report is shown unstyled.
    }
    // The CSS goes in as an argument, not as part of the pattern, so its braces and quotes are
    // copied as they are. If the stylesheet is missing or unreadable, the style block is empty.
    htmlHeader = MessageFormat.format("<html>\n" +
      "<head><style>\n" +
      "{0}\n" +
      "</style></head>\n" +
      "<body>\n", css);
  }

  /**
   * One method item with failures.
   */
  public static final class MessageItem implements Comparable<MessageItem> {
    private final Member method;
    private final String title;
    private final String detailHtml;
    private final boolean highlighted;
    private final boolean supportOnly;

    /**
     * @param method The method item the title applies to.
     * @param message The message whose information we want to show.
     * @param cut The class under test.
     * @param highlighted Whether the method is highlighted.
     */
    private MessageItem(final Member method, final BaseMessage message, final ClassUnderTest cut, final boolean highlighted) {
      this.method = method;
      // The message text is HTML-escaped but the code is not. For example, code "X" with message
      // "a < b" gives "X - a &lt; b".
      this.title = MessageFormat.format("{0} - {1}",
        formatter.getCode(message),
        StringEscapeUtils.escapeHtml4(formatter.formatMessage(message, cut)));
      this.detailHtml = formatter.formatPluginDetailHtml(message, cut);
      this.highlighted = highlighted;
      // Support-only items are pulled out of the title groups and listed together at the end of
      // appendGroups.
      this.supportOnly = formatter.getVisibility(message) == MessageVisibility.SHOW_SUPPORT_ONLY;
    }

    public Member getMethod() {
      return method;
    }

    /**
     * Semi-plain text HTML version of the summary. Details are not included.
     * @return summary HTML.
     */
    public String getTitle() {
      return title;
    }

    /**
     * Semi-plain text HTML version of the detail. Summary is not included.
     *
     * @return Detail HTML.
     */
    public String getDetailHtml() {
      return detailHtml;
    }

    public boolean isHighlighted() {
      return highlighted;
    }

    public boolean isSupportOnly() {
      return supportOnly;
    }

    /**
     * Equality and ordering ignore highlighted and supportOnly. Two items that differ only in
     * those flags count as duplicates, and the set keeps the one added first.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MessageItem that = (MessageItem) o;
      return Objects.equals(method, that.method) &&
        Objects.equals(title, that.title) &&
        Objects.equals(detailHtml, that.detailHtml);
    }

    @Override
    public int hashCode() {
      return Objects.hash(method, title, detailHtml);
    }

    @Override
    public int compareTo(MessageItem o) {
      // The skip-list sets sort and de-duplicate by this ordering, so it must stay consistent with
      // equals. Member has to be Comparable.
      return Comparator
        .comparing(MessageItem::getMethod, Member::compareTo)
        .thenComparing(MessageItem::getTitle)
        .thenComparing(MessageItem::getDetailHtml)
        .compare(this, o);
    }
  }


  private final String name;
  /**
   * Insertion order is kept. Concurrent adds are allowed while display iterates with a weakly
   * consistent iterator.
   */
  private final Collection<String> logLines = new ConcurrentLinkedQueue<>();
  private final Set<MethodItem> methodItems = new ConcurrentSkipListSet<>();
  private final Set<MessageItem> failures = new ConcurrentSkipListSet<>();
  private final Set<MessageItem> supportMessages = new ConcurrentSkipListSet<>();
  private TestStatus status;
  private final Clock clock;

  public ReportNode(final String name) {
    this(name, TestStatus.WAITING);
  }

  public ReportNode(final String name, final TestStatus status) {
    this(name, status, Clock.systemDefaultZone());
  }

  /**
   * The clock decides only the log timestamps.
   */
  private ReportNode(final String name, final TestStatus status, final Clock clock) {
    this.name = name;
    this.status = status;
    this.clock = clock;
  }

  @Override
  public String toString() {
    return name;
  }

  public final TestStatus getStatus() {
    return status;
  }

  public final void setStatus(final TestStatus status) {
    this.status = status;
  }

  /**
   * The message is inserted without escaping, so callers may pass HTML. A null cssClass leaves the
   * class attribute out, e.g. <p><span class="time">14:05:09</span> Done</p>.
   */
  public final void log(final String message, @Nullable final String cssClass) {
    String timestamp = LocalTime.now(clock).format(timeFormatter);
    String classText = cssClass != null ? MessageFormat.format(" class=\"{0}\"", cssClass) : "";
    logLines.add(MessageFormat.format("<div class=\"log\"><p{0}><span class=\"time\">{1}</span> {2}</p></div>\n",
      classText, timestamp, message));
  }

  public final void addMethod(final Member method, final boolean highlighted) {
    methodItems.add(new MethodItem(method, highlighted));
  }

  public final void addFailure(final Member method, final BaseMessage message, final ClassUnderTest cut, final boolean highlighted) {
    failures.add(new MessageItem(method, message, cut, highlighted));
  }

  /**
   * This adds one unhighlighted item per member of cut, all sharing this message. An empty cut
   * adds nothing.
   */
  public final void addSupportMessage(final BaseMessage message, final ClassUnderTest cut) {
    for (Member method : cut.getMethods()) {
      supportMessages.add(new MessageItem(method, message, cut, false));
    }
  }

  public void display(final JComponent component) {
    final JEditorPane editorPane = (JEditorPane) component;
    // This is read before setText replaces the document, so scrolling can be restored afterwards.
    int oldPosition = editorPane.getCaretPosition();
    final StringBuilder sb = new StringBuilder(htmlHeader);
    logLines.forEach(sb::append);
    sb.append("<br/>\n");

    // With no methods, failures or support messages, only the log lines are shown.
    if (!methodItems.isEmpty() || !failures.isEmpty() || !supportMessages.isEmpty()) {
      appendSummary(sb);

      appendFailures(sb);

      if (!supportMessages.isEmpty()) {
        sb.append("<h2>").append(MessageFormat.format(Messages2.SUPPORT_MESSAGES_TITLE, supportMessages.size())).append("</h2>\n");
        appendGroups(sb, supportMessages, true);
      }
    }
    // This closes the body and html opened by htmlHeader.
    editorPane.setText(sb.append("\n</body>\n" +
      "</html>").toString());
    try {
      // Try and maintain the scroll position.
      editorPane.setCaretPosition(oldPosition);
    } catch (IllegalArgumentException e) {
      // If the component has shrunk, we will get an IllegalArgumentException. We can ignore it.
    }
  }

  /**
   * Get the message items with failures. This is a protected method to allow subclasses to access the failures.
   *
   * @return The item and failures.
   */
  protected final Set<MessageItem> getFailures() {
    // This returns the live set, so callers see items added later.
    return failures;
  }

  /**
   * Append the summary to the report. This is a protected method to allow subclasses to override it.
   *
   * @param sb The string builder to append to.
   */
  protected void appendSummary(final StringBuilder sb) {
    sb.append("<h2>").append(MessageFormat.format(Messages2.METHODS_TITLE, methodItems.size())).append("</h2>\n");

    // When there are methods but no failures, no status sentence is written. The heading, hint and
    // list still appear.
    if (methodItems.isEmpty() && failures.isEmpty()) {
      sb.append("<p>").append(Messages2.NO_METHODS_MESSAGE).append("</p>\n");
    } else if (methodItems.isEmpty()) {
      sb.append("<p>").append(MessageFormat.format(Messages2.ONLY_FAILURES_MESSAGE, failures.size())).append("</p>\n");
    } else if (!failures.isEmpty()) {
      sb.append("<p>").append(MessageFormat.format(Messages2.METHODS_AND_FAILURES_MESSAGE, methodItems.size(), failures.size())).append("</p>\n");
    }

    // The settings hint appears in every summary.
    sb.append("<p>").append(MessageFormat.format(Messages2.SETTINGS_HINT, HtmlLinks.settingsLink())).append("</p>\n");

    if (!methodItems.isEmpty()) {
      sb.append("<ul>\n");
      for (MethodItem methodItem : methodItems) {
        methodItem.appendHtml(sb);
      }
      sb.append("</ul>\n");
    }
  }

  /**
   * Append the failures to the report. This is a protected method to allow subclasses to override it.
   *
   * @param sb The string builder to append to.
   */
  protected void appendFailures(final StringBuilder sb) {
    // Without failures, even the heading is left out.
    if (failures.isEmpty()) {
      return;
    }

    sb.append("<h2>").append(MessageFormat.format(Messages2.FAILURES_TITLE, failures.size())).append("</h2>\n");
    appendGroups(sb, failures, false);
  }

  /**
   * Groups are sorted by title through the TreeMap. Items inside a group keep the set's sorted
   * order.
   */
  private static void appendGroups(final StringBuilder sb, final Collection<MessageItem> failures,
                                   final boolean showDetails) {
    // Group by failure title, grouping similar exceptions
    for (Map.Entry<String, List<MessageItem>> entry : failures.stream()
      .filter(m -> !m.isSupportOnly())
      .collect(Collectors.groupingBy(
          MessageItem::getTitle, TreeMap::new, Collectors.toList())
      ).entrySet()) {
      sb.append("<h3>").append(MessageFormat.format("{0}: {1}", entry.getKey(), entry.getValue().size())).append("</h3>\n");

      // Only support messages pass true. Failures show just method links under each title.
      if (showDetails) {
        // Group by detail, grouping similar methods.
        for (Map.Entry<String, List<MessageItem>> detailEntry : entry.getValue().stream().collect(Collectors.groupingBy(
          MessageItem::getDetailHtml)).entrySet()) {
          // The detail is already HTML and is appended without escaping.
          sb.append("<div>").append(detailEntry.getKey()).append("</div>\n");
          sb.append("<p>").append(Messages2.AFFECTED_METHODS_LABEL).append("</p>");
          sb.append("<ul>\n");
          for (MessageItem item : detailEntry.getValue()) {
            sb.append("<li>").append(HtmlLinks.methodLink(item.getMethod()));
            if (item.isHighlighted()) {
              sb.append(" ").append(Messages2.HIGHLIGHTED_MARKER);
            }
            sb.append("</li>\n");
          }
          sb.append("</ul>\n");
        }
      } else {
        sb.append("<ul>\n");
        for (MessageItem item : entry.getValue()) {
          sb.append("<li>").append(HtmlLinks.methodLink(item.getMethod()));
          if (item.isHighlighted()) {
            sb.append(" ").append(Messages2.HIGHLIGHTED_MARKER);
          }
          sb.append("</li>\n");
        }
        sb.append("</ul>\n");
      }
    }

    // Put all support only messages into a group at the end.
    final List<MessageItem> supportOnly = failures.stream()
      .filter(MessageItem::isSupportOnly)
      .collect(Collectors.toList());
    if (!supportOnly.isEmpty()) {
      // This label comes from the cover Messages2 class, not the plugin one imported above.
      sb.append("<h3>").append(MessageFormat.format("{0}: {1}", com.zalviren.cover.messages.Messages2.SUPPORT_ONLY_GROUP, supportOnly.size())).append("</h3>\n");
      sb.append("<ul>\n");
      for (MessageItem item : supportOnly) {
        sb.append("<li>").append(HtmlLinks.methodLink(item.getMethod()));
        if (item.isHighlighted()) {
          sb.append(" ").append(Messages2.HIGHLIGHTED_MARKER);
        }
        sb.append("</li>\n");
      }
      sb.append("</ul>\n");
    }
  }
}
