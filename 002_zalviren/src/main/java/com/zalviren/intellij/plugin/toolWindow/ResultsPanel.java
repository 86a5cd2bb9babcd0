/*
 * Builds and updates a scrollable tool-window view of test-generation progress. At the top is a
 * header with a logo and a speech-bubble status area, and below it one grid row per Fact with a
 * title, detail text, status icon, and optional expand and fix buttons. createContent must run
 * first, since it creates the grid that every other method adds to. addSection and refreshStatus
 * queue their work with invokeLater, so the shared maps and the finished flag are read and written
 * only on the UI thread. Messages accumulate per fact, and each new one rebuilds that fact's row
 * and hidden detail panel.
 */
package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.refactor.RefactorController;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.ui.DelegatingHyperlinkListener;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.JBColor;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.ui.JBUI;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.apache.commons.text.StringEscapeUtils;
import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.Nullable;

/** Displays the progress and reported messages of test generation. */
public final class ResultsPanel extends ReportNode {

  /** Grid holding the header and one row per fact. */
  private JPanel containerPanel;
  /**
   * Counts the fact rows added so far. Row n takes grid rows 3n (the row line), 3n+1 (its detail
   * panel) and 3n+2 (its separator). So the first fact lands at rows 3, 4 and 5, below the header
   * at row 0 and its separator at row 2.
   */
  private int panelOffset = 0;
  /**
   * Maps each fact to its current detail panel. An entry is replaced only when a new message for
   * that fact arrives.
   */
  private final Map<Fact<?>, JComponent> messagePanelLookup = new HashMap<>();

  /** Displays the overall progress title. */
  private JLabel generalProgressLabel;
  /**
   * Displays the status of current test results.
   */
  private JTextPane statusMessage;
  /**
   * Becomes visible and clickable when recipe exist that can address the messages shown in the
   * status bar.
   */
  private JButton fixAllDeprecationsButton;
  /** Flag to reflect whether testing has finished. */
  private boolean progressFinished = false;
  /**
   * Shared by every html pane, so link clicks in any message go to one handler.
   */
  private final DelegatingHyperlinkListener hyperlinkHandler;
  /**
   * Counts recipes for messages and runs the refactoring bound to the fix buttons.
   */
  private final RefactorController actions;
  /**
   * Components of each fact's row line in insertion order, title first. The title's gridy is how a
   * rebuild finds the row again. The separator and the detail panel are not in this list.
   */
  private final Map<Fact<?>, List<JComponent>> resultRows = new HashMap<>();
  /** Indicator labels of rows that are still in progress. */
  private final Map<Fact<?>, JLabel> animatingIcons = new HashMap<>();
  /**
   * Every message received per fact, in arrival order with its status. Entries are only appended.
   * A fact's list decides its icon and the content of its detail panel.
   */
  private final Map<Fact<?>, List<Pair<BaseMessage, DisplayStatus>>> cliMessages =
      new HashMap<>();

  /**
   * One formatter shared by all panels, turning a message into a summary line and detail html.
   */
  private static final ExceptionFormatter formatter = ExceptionFormatter.getInstance();

  /**
   * Status of a single message or row. statusIcon maps it to an icon and statusColor maps it to a
   * summary color.
   */
  enum DisplayStatus {
    IN_PROGRESS,
    SUCCESS,
    WARNING,
    ERROR
  }

  /**
   * createContent is not called here, so it must run before addSection, display or refreshStatus,
   * all of which use the grid it creates.
   */
  public ResultsPanel(
      String name,
      DelegatingHyperlinkListener hyperlinkListener,
      Project project,
      com.intellij.openapi.module.Module module,
      TelemetryService telemetryService) {
    super(name);
    hyperlinkHandler = hyperlinkListener;
    // Each panel holds its own RefactorController built from the project and module.
    actions = new RefactorController(project, module, telemetryService);
  }

  @Override
  public void display(JComponent report) {
    // Re-applies the look and feel to the whole grid so that the latest rows are laid out and
    // painted.
    containerPanel.updateUI();
  }

  /**
   * Lays out the fixed header at grid row 0, a separator at row 2 and a filler far below, then
   * wraps the grid in a scroll pane. The grid is kept in containerPanel for later row updates.
   */
  public JComponent createContent() {
    containerPanel = new JPanel(new GridBagLayout());

    // Fixed header panel.
    JPanel subContainer = new JPanel(new GridBagLayout());
    JLabel headerIcon = new JLabel(IconLoader.findIcon("/icons/diffblueLogomark36px.svg",
        getClass().getClassLoader()));
    // White in the light theme and the border color in the dark one. The status text, the button
    // and the bubble all share it, so the bubble reads as one shape.
    JBColor bg = new JBColor(Color.WHITE, JBColor.border());

    generalProgressLabel = new JLabel("<html>" + "<b>"
        + Messages2.progressTitle + "</b>" + "</html>");
    generalProgressLabel.setBorder(JBUI.Borders.empty(4, 0));
    statusMessage = new JTextPane();
    statusMessage.setEditable(false);
    statusMessage.setText(Messages2.initialStatusText);
    statusMessage.setBackground(bg);

    fixAllDeprecationsButton = new JButton();
    fixAllDeprecationsButton.setText(Messages2.fixAllButtonText);
    fixAllDeprecationsButton.setVisible(false);
    fixAllDeprecationsButton.setBackground(bg);

    JPanel section = new JPanel(new GridBagLayout());
    section.setBackground(bg);
    section.add(statusMessage, new GridConstraintsBuilder()
        .fill(GridBagConstraints.BOTH)
        .weight(1, 0)
        .build());
    section.add(fixAllDeprecationsButton, new GridConstraintsBuilder()
        .insets(0, 20, 0, 0)
        .build());

    JPanel messagePanel = new JPanel(new VerticalLayout());
    messagePanel.add(generalProgressLabel);
    messagePanel.add(section);
    // The 25-pixel left border keeps text clear of the 10-pixel strip where ArrowPanelUI draws the
    // arrow pointing toward the logo.
    messagePanel.setBorder(JBUI.Borders.empty(8, 25, 12, 15));
    messagePanel.setUI(new ArrowPanelUI(bg, 20));

    subContainer.add(headerIcon, new GridConstraintsBuilder()
        .grid(0, 0)
        .insets(5, 5, 0, 5)
        .anchor(GridBagConstraints.NORTHWEST)
        .build());

    subContainer.add(messagePanel, new GridConstraintsBuilder()
        .grid(1, 0)
        .insets(5, 5, 5, 5)
        .weight(1, 0)
        .build());

    // Spans all six columns used by fact rows, so the header stretches across the full width.
    Pair<JComponent, GridBagConstraints> headerPanel =
        Pair.create(
            subContainer,
            new GridConstraintsBuilder()
                .grid(0, 0)
                .gridWidth(6)
                .insets(10, 10, 10, 10)
                .weight(1, 0)
                .build());

    containerPanel.add(headerPanel.getFirst(), headerPanel.getSecond());

    Pair<JComponent, GridBagConstraints> postHeaderPanel = createRow(2);

    containerPanel.add(postHeaderPanel.getFirst(), postHeaderPanel.getSecond());

    // The filler at grid row 1000 takes all the vertical weight, which pushes the rows at lower
    // grid rows to the top.
    containerPanel.add(
        new JPanel(), // absorbs extra space when scrolling
        new GridConstraintsBuilder().grid(0, 1000).gridWidth(5).weight(0, 1).build());

    JScrollPane resultsScrollPane = ScrollPaneFactory.createScrollPane(containerPanel);
    // No horizontal scroll bar is shown, so content wider than the viewport cannot be scrolled
    // sideways.
    resultsScrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    return resultsScrollPane;
  }

  /**
   * Adds or replaces the row of a fact.
   *
   * @param fact              The key of the row to update.
   * @param extra             The detail text shown next to the title.
   * @param initialCliMessage A message to append to the messages of the fact, or null.
   * @param initialStatus     The status of the message and the row.
   */
  public void addSection(Fact<?> fact, Optional<String> extra,
      @Nullable BaseMessage initialCliMessage,
      DisplayStatus initialStatus) {
    // All work runs later on the UI thread. Calls from any thread are queued in order, and the
    // maps are touched from that thread only.
    ApplicationManager.getApplication().invokeLater(() -> {
      final int offset;
      if (resultRows.containsKey(fact)) {
        // An existing row is only rebuilt while it is in progress or when a new message arrives.
        if (!animatingIcons.containsKey(fact) && initialCliMessage == null) {
          return;
        }
        // The title is the first component stored, so its gridy is the row offset. The detail
        // panel reuses it at offset + 1.
        List<JComponent> rowContents = resultRows.get(fact);
        offset = ((GridBagLayout) containerPanel.getLayout())
            .getConstraints(rowContents.get(0))
            .gridy;
        // Only the row line is removed. The separator stays in place, and the old detail panel
        // survives unless a new message is about to replace it.
        rowContents.forEach(jComponent -> containerPanel.remove(jComponent));
        if (initialCliMessage != null && messagePanelLookup.containsKey(fact)) {
          containerPanel.remove(messagePanelLookup.get(fact));
          messagePanelLookup.remove(fact);
        }
        // Cleared here and re-added below only if the new status is still in progress.
        animatingIcons.remove(fact);
      } else {
        // New row.
        panelOffset++;
        // Three grid rows per fact: the second fact gets offset 6, its detail panel row 7 and its
        // separator row 8.
        offset = panelOffset * 3;
        final Pair<JComponent, GridBagConstraints> newPanel = createRow(offset + 2);
        containerPanel.add(newPanel.getFirst(), newPanel.getSecond());
      }
      // For each incoming message, append it to the set.
      if (initialCliMessage != null) {
        if (cliMessages.containsKey(fact)) {
          final List<Pair<BaseMessage, DisplayStatus>> messages =
              cliMessages.get(fact);
          messages.add(Pair.create(initialCliMessage, initialStatus));
        } else {
          final List<Pair<BaseMessage, DisplayStatus>> messages =
              new ArrayList<>();
          messages.add(Pair.create(initialCliMessage, initialStatus));
          cliMessages.put(fact, messages);
        }
        // The detail panel is rebuilt from all of the fact's messages, not just the new one. It
        // starts hidden, so a new message collapses a panel that was expanded.
        final JPanel detailPanel = createMessagePanel(cliMessages.get(fact));
        // Column 2 spanning four columns places the detail under the detail text and through to
        // the filler column.
        containerPanel.add(detailPanel, new GridConstraintsBuilder()
            .grid(2, offset + 1)
            .insets(0, 10, 10, 20)
            .gridWidth(4).fill(GridBagConstraints.BOTH)
            .build());
        messagePanelLookup.put(fact, detailPanel);
      }
      final List<JComponent> currentRow = new ArrayList<>();
      final String actualExtra = extra.orElse(Messages2.defaultDetailText);
      // The expand button appears whenever the fact has a detail panel. A rebuild without a new
      // message keeps the old detail panel.
      final boolean hasDetailPanel = messagePanelLookup.containsKey(fact);
      final JLabel titleText =
          new JLabel("<html>" + "<b>" + fact.getDescription() + "</b>" + "</html>");
      final JLabel detailText = new JLabel(actualExtra);
      // If the fact already has messages, the icon is error or warning whatever initialStatus says
      // (see statusIcon).
      final JLabel indicator = new JLabel(statusIcon(initialStatus, fact));

      // This follows the requested status, not the icon shown. refreshStatus later sets the
      // success icon on labels registered here whose fact has no messages.
      if (initialStatus == DisplayStatus.IN_PROGRESS) {
        animatingIcons.put(fact, indicator);
      }
      // Pinning the minimum to the preferred size stops GridBagLayout from shrinking the labels
      // when the view is narrow.
      titleText.setMinimumSize(titleText.getPreferredSize());
      detailText.setMinimumSize(detailText.getPreferredSize());

      // A fixed 30 by 30 box keeps the indicator column the same width whichever icon it shows.
      indicator.setPreferredSize(new Dimension(30, 30));
      indicator.setMinimumSize(indicator.getPreferredSize());

      JButton showDetailsButton = hasDetailPanel ? new JButton() : null;
      if (showDetailsButton != null) {
        showDetailsButton.setContentAreaFilled(false);
        showDetailsButton.setBorderPainted(false);
        // The icon mirrors the kept panel's visibility, so a rebuild without new messages leaves
        // an expanded panel showing Collapse.
        showDetailsButton.setIcon(messagePanelLookup.get(fact).isVisible()
            ? AllIcons.Toolbar.Collapse : AllIcons.Toolbar.Expand);
        showDetailsButton.addActionListener(actionEvent -> {
          // Reads the panel from the lookup at click time rather than capturing it when the button
          // is built.
          if (!messagePanelLookup.containsKey(fact)) {
            return;
          }
          final JComponent comp = messagePanelLookup.get(fact);
          final boolean isVisible = comp.isVisible();
          comp.setVisible(!isVisible);
          showDetailsButton.setIcon(isVisible ? AllIcons.Toolbar.Expand : AllIcons.Toolbar.Collapse);
          // Forces the grid to lay out again, so the shown or hidden panel takes or frees its row.
          containerPanel.updateUI();
        });
      }

      final JButton fixPanelRefactorDeprecationButton;

      final List<BaseMessage> messagesForAction =
          cliMessages.getOrDefault(fact, new ArrayList<>())
              .stream().map(Pair::getFirst).collect(Collectors.toList());
      // A count of 3 gives the fix-all label, 1 gives the single fix label, and 0 adds no button.
      final int count = actions.countRecipes(messagesForAction);
      if (count == 0) {
        fixPanelRefactorDeprecationButton = null;
      } else {
        fixPanelRefactorDeprecationButton = new JButton(
            count > 1 ? Messages2.fixAllButtonText : Messages2.fixButtonText);
        bindFixAction(fixPanelRefactorDeprecationButton, messagesForAction);
      }

      // Columns are 0 title, 1 expand button, 2 detail text, 3 indicator, 4 fix button and 5
      // filler. Insertion order keeps the title as the first stored component for the rebuild
      // lookup above.
      final Map<JComponent, GridBagConstraints> values = new LinkedHashMap<>();
      values.put(titleText, new GridConstraintsBuilder()
          .grid(0, offset)
          .insets(5, 50, 5, 10)
          .build());
      values.put(detailText, new GridConstraintsBuilder()
          .grid(2, offset)
          .insets(5, 10, 5, 20)
          .build());
      values.put(indicator, new GridConstraintsBuilder()
          .grid(3, offset)
          .insets(5, 5, 5, 5)
          .build());
      if (showDetailsButton != null) {
        values.put(showDetailsButton, new GridConstraintsBuilder()
            .grid(1, offset)
            .insets(5, 0, 5, 0)
            .build());
      }
      if (fixPanelRefactorDeprecationButton != null) {
        values.put(fixPanelRefactorDeprecationButton, new GridConstraintsBuilder()
            .grid(4, offset)
            .insets(5, 20, 5, 20)
            .build());
      }
      // Add a blank panel to absorb the remaining horizontal space of the row.
      values.put(new JPanel(),
          new GridConstraintsBuilder().grid(5, offset).weight(1, 0).build());

      values.forEach(
          (comp, constraint) -> {
            containerPanel.add(comp, constraint);
            currentRow.add(comp);
          });

      // Replaces any previous entry, whose components were already removed from the grid.
      resultRows.put(fact, currentRow);
    });
  }

  /**
   * Returns an empty full-width panel in the border color. With no children, its height is the
   * 2-pixel ipad, so it draws a thin separator line at the given grid row.
   */
  private static Pair<JComponent, GridBagConstraints> createRow(final int row) {
    final JComponent panel = new JPanel(new CardLayout());
    panel.setBackground(JBColor.border());
    final GridBagConstraints constraints = new GridConstraintsBuilder()
        .grid(0, row)
        .ipad(0, 2)
        .gridWidth(6)
        .fill(GridBagConstraints.BOTH)
        .build();
    return Pair.create(panel, constraints);
  }

  /**
   * A fact with messages overrides the requested status: ERROR if any message is ERROR, otherwise
   * WARNING, so messages [WARNING, SUCCESS] still give the warning icon. IN_PROGRESS shows an
   * eight-frame spinner stepping every 125 ms until refreshStatus sets progressFinished; after
   * that it gives the success icon. A null fact skips the override.
   */
  private Icon statusIcon(
      DisplayStatus displayStatus,
      @Nullable final Fact<?> fact) {
    if (fact != null && cliMessages.containsKey(fact)) {
      displayStatus = cliMessages.get(fact).stream()
          .anyMatch(msg -> (msg.second == DisplayStatus.ERROR)) ? DisplayStatus.ERROR :
          DisplayStatus.WARNING;
    }
    switch (displayStatus) {
      case WARNING:
        return TestStatus.WARNING.icon;
      case ERROR:
        return TestStatus.ERROR.icon;
      case IN_PROGRESS:
        if (progressFinished) {
          return TestStatus.SUCCESS.icon;
        }
        return new AnimatedIcon(125,
            new Icon[] {AllIcons.Process.Step_1, AllIcons.Process.Step_2,
                AllIcons.Process.Step_3, AllIcons.Process.Step_4,
                AllIcons.Process.Step_5, AllIcons.Process.Step_6,
                AllIcons.Process.Step_7, AllIcons.Process.Step_8});
      case SUCCESS:
      default:
        return TestStatus.SUCCESS.icon;
    }
  }

  /**
   * Each color is the same in light and dark themes. IN_PROGRESS falls through to the default
   * black.
   */
  private static Color statusColor(DisplayStatus displayStatus) {
    switch (displayStatus) {
      case WARNING:
        return new JBColor(0xf29379, 0xf29379);
      case ERROR:
        return new JBColor(0xd05151, 0xd05151);
      case SUCCESS:
        return new JBColor(0x04bb96, 0x04bb96);
      default:
        return JBColor.BLACK;
    }
  }

  /**
   * Builds one sub-panel per message, stacked at grid rows 0, 2, 4 and so on, with a 10-pixel gap
   * after each one except the last. Each sub-panel holds a bold summary colored by status,
   * followed by the sections of the detail html. The whole panel starts hidden; the row's expand
   * button shows it.
   */
  private JPanel createMessagePanel(final List<Pair<BaseMessage, DisplayStatus>> messages) {
    final JPanel panel = new JPanel(new GridBagLayout());

    final var formattedHtmlPanels = messages.stream()
        .map(message -> {
          final var detail = message.getFirst();
          final var status = message.getSecond();
          final var hasOtherMessages = messages.size() > 1;
          final var summary = formatter.formatMessage(detail);
          final var detailHtml =
              formatter.formatPluginDetailHtml(detail);
          final var panelForMessage = new JPanel(new GridBagLayout());
          final var summaryLabel = new JLabel("<html>" + "<b>"
              + StringEscapeUtils.escapeHtml4(summary) + "</b>" + "</html>");
          summaryLabel.setForeground(statusColor(status));
          panelForMessage.add(
              summaryLabel,
              new GridConstraintsBuilder()
                  .grid(0, 0)
                  .fill(GridBagConstraints.HORIZONTAL)
                  .build());

          final var sections = splitSections(detailHtml);
          for (int idx = 0; idx < sections.size(); idx++) {
            final var pair = sections.get(idx);
            // Each section fills by its own rule: html panes stretch both ways, pre blocks not at
            // all. With several messages, sections after the first span two columns so they run
            // under the per-message fix button at column 1, row 1.
            panelForMessage.add(
                pair.first, new GridConstraintsBuilder()
                    .grid(0, idx + 1)
                    .insets(5, 0, 5, 0)
                    .weight(1, 0)
                    .fill(pair.second)
                    .gridWidth(idx != 0 && hasOtherMessages ? 2 : 1)
                    .build());
          }
          final boolean hasRecipes = actions.hasRecipes(Collections.singletonList(detail));
          // A lone message gets no button here, because the row's own fix button covers it.
          if (hasOtherMessages && hasRecipes) {
            final JButton btnForDetail = new JButton(Messages2.fixButtonText);
            panelForMessage.add(
                btnForDetail,
                new GridConstraintsBuilder().grid(1, 1)
                    .insets(5, 5, 5, 5)
                    .anchor(GridBagConstraints.NORTHEAST)
                    .build());
            bindFixAction(btnForDetail, Collections.singletonList(detail));
          }
          return panelForMessage;
        }).collect(Collectors.toList());

    for (int idx = 0; idx < formattedHtmlPanels.size(); idx++) {
      var constraints = new GridConstraintsBuilder()
          .grid(0, idx << 1) // Spacing grows by 2.
          .weight(1, 0)
          .fill(GridBagConstraints.BOTH);
      if (idx != formattedHtmlPanels.size() - 1) {
        // Only add the bottom margin if this value is not the last in the list.
        constraints = constraints.insets(0, 0, 10, 0);
      }

      panel.add(formattedHtmlPanels.get(idx), constraints.build());
    }

    panel.setVisible(false);
    return panel;
  }

  private void bindFixAction(final JButton btn, List<BaseMessage> messages) {
    // The message list is captured when the listener is added, and a click passes that list to
    // refactor. Each call adds one more listener to the button.
    btn.addActionListener(e -> actions.refactor(messages));
  }

  // Splits the html body into sections: plain html parts and "<pre>" blocks. The second value
  // of each pair is the fill used for the section's constraints.
  private List<Pair<JComponent, Integer>> splitSections(final String htmlPart) {
    // Split as "(?=<pre>)" - positive lookahead for "pre", so "pre" is kept in the following
    // section of the split.
    final var preSplit = htmlPart.split("(?=<pre>)");

    // No pre-formatted content: just return whatever the html path was.
    final List<Pair<JComponent, Integer>> finalValue = new ArrayList<>();
    // Example: "a<pre>x</pre>b" splits into "a" and "<pre>x</pre>b". One piece means there is no
    // "<pre>" after the start. Because Java's split drops a leading empty match, html that begins
    // with its only "<pre>" block also lands here, as a single plain pane with fill 1 (BOTH).
    if (preSplit.length == 1) {
      finalValue.add(Pair.create(createHtmlPane(preSplit[0]), 1));
      return finalValue;
    }

    // There is pre-formatted content: handle the first "<pre>" block here, then recurse on the
    // rest.
    int idx = 0;
    if (!preSplit[0].startsWith("<pre>")) {
      // The first section is not pre-formatted, so it is shown as a regular html pane.
      idx = 1;
      finalValue.add(Pair.create(createHtmlPane(preSplit[0]), 1));
    }
    // The rest is rejoined and cut just after the first "</pre>", so the head is exactly one pre
    // block and the remainder goes to the recursive call. Example: "<pre>x</pre>b<pre>y</pre>"
    // yields the head "<pre>x</pre>" and the remainder "b<pre>y</pre>", which recurses into html
    // "b" and block "y".
    final var subSection = Arrays.copyOfRange(preSplit, idx, preSplit.length);
    final String tail = String.join("", subSection);
    final var tailParts = tail.split("(?<=</pre>)");
    final var split = tailParts[0];
    // Show the pre-formatted block in a rounded panel.
    final var headPanel = new JPanel(new CardLayout());
    final var preBlockPane = createHtmlPane(split);
    final var bg = new JBColor(Color.WHITE, JBColor.border());
    preBlockPane.setBackground(bg);
    headPanel.add(preBlockPane);
    headPanel.setBorder(JBUI.Borders.empty(5, 5, 5, 10));
    headPanel.setUI(new RoundedPanelUI(bg, 20));
    // Fill 0 is NONE, so the block keeps its preferred size instead of stretching like the html
    // panes with fill 1.
    finalValue.add(Pair.create(headPanel, 0));
    if (tailParts.length > 1) {
      // More 'pre's to check.
      finalValue.addAll(splitSections(String
          .join("", Arrays.copyOfRange(tailParts, 1, tailParts.length))));
    }
    return finalValue;
  }

  private JEditorPane createHtmlPane(final String htmlContent) {
    final JEditorPane html = new JEditorPane("text/html", "");
    // Makes the pane render with the component's font and colors instead of the html kit defaults.
    html.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    html.setEditable(false);
    html.setBackground(JBColor.PanelBackground);
    html.addHyperlinkListener(hyperlinkHandler);
    // Content is wrapped in html tags here, so callers pass only body markup.
    html.setText("<html>" + htmlContent + "</html>");
    return html;
  }

  /**
   * Determines overall status of test generation based on sandbox statuses and provides notification
   * of failure/warnings via the plugin tool window results panel.
   */
  public void refreshStatus() {
    // getStatus is read on the calling thread, before the queued work runs.
    final var status = getStatus();
    // run in the main UI thread
    ApplicationManager.getApplication()
        .invokeLater(() -> {
          // From now on, rows that are still in progress are shown as finished.
          progressFinished = true;
          if (status != TestStatus.SUCCESS) {
            generalProgressLabel.setText("<html>" + "<b>"
                + Messages2.issuesTitle + "</b>" + "</html>");
            generalProgressLabel.setForeground(
                statusColor(status == TestStatus.ERROR ? DisplayStatus.ERROR : DisplayStatus.WARNING));

            String statusText = status == TestStatus.ERROR
                ? Messages2.errorStatusText :
                Messages2.warningStatusText;
            // Messages from all facts are gathered for the header fix button.
            final var messages =
                cliMessages.entrySet().stream().flatMap(entry -> entry.getValue().stream())
                    .map(Pair::getFirst).collect(Collectors.toList());
            final var shouldShowFixIssues = actions.hasRecipes(messages);
            // If refactoring is available, augment the existing text to mention it.
            if (shouldShowFixIssues) {
              statusText += Messages2.fixAvailableText;
            }
            statusMessage.setText(statusText);
            fixAllDeprecationsButton.setVisible(shouldShowFixIssues);
            bindFixAction(fixAllDeprecationsButton, messages);
          } else {
            generalProgressLabel.setForeground(
                statusColor(DisplayStatus.SUCCESS));
            generalProgressLabel.setText("<html>" + "<b>"
                + Messages2.successTitle + "</b>" + "</html>");
            statusMessage.setText(Messages2.successStatusText);
          }

          // With SUCCESS and a null fact, statusIcon returns the plain success icon.
          final var successIcon = statusIcon(DisplayStatus.SUCCESS, null);
          // Rows still registered as in progress switch to success only if their fact has no
          // messages; facts with messages keep their warning or error icon. Entries stay in the
          // map, so a later addSection for such a fact still rebuilds its row.
          animatingIcons.forEach((k, v) -> {
            if (!cliMessages.containsKey(k)) {
              v.setIcon(successIcon);
            }
          });
          containerPanel.updateUI();
        });
  }
}
