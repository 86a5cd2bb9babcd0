/*
 * Holds the four welcome pages in a CardLayout and steps through them with Previous and Next
 * actions that the owning dialog places in its button row. currentPage and the visible card are
 * always changed together, and after each move refresh sets the dialog title from the current page
 * and enables or disables the two actions.
 */
package com.zalviren.intellij.plugin.ui;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.ui.welcome.FirstWelcomePage;
import com.zalviren.intellij.plugin.ui.welcome.FourthWelcomePage;
import com.zalviren.intellij.plugin.ui.welcome.SecondWelcomePage;
import com.zalviren.intellij.plugin.ui.welcome.ThirdWelcomePage;
import com.zalviren.intellij.plugin.ui.welcome.WelcomePage;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.ui.Gray;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StartupUiUtil;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public final class PagePanel extends JPanel {

  final PreviousAction previousAction;
  final NextAction     nextAction;
  /**
   * Zero-based index of the shown card; the layout is never asked which card is showing, so this
   * must move with every previous or next call.
   */
  private       int            currentPage = 0;
  private final List<WelcomePage> pages;
  private       WelcomeDialog  dialog;
  private final CardLayout    cardLayout;

  public PagePanel(final WelcomeDialog dialog) {
    this.dialog = dialog;
    cardLayout = new CardLayout();
    setLayout(cardLayout);
    // On Windows 10 or newer with a light theme, a one-pixel gray line is drawn along the top edge
    // only.
    if (SystemInfo.isWin10OrNewer && !StartupUiUtil.isUnderDarcula()) {
      setBorder(JBUI.Borders.customLine(Gray.xD0, 1, 0, 0, 0));
    }
    previousAction = new PreviousAction();
    nextAction = new NextAction();
    pages = new ArrayList<>();
    addPage(new FirstWelcomePage());
    addPage(new SecondWelcomePage());
    addPage(new ThirdWelcomePage());
    addPage(new FourthWelcomePage());
    // refresh runs last because it needs the dialog, both actions and all pages to be in place.
    refresh();
  }

  @Override
  public Dimension getPreferredSize() {
    // JBDimension scales 500 by 400 to the current UI scale.
    return new JBDimension(500, 400);
  }

  private void addPage(final WelcomePage page) {
    pages.add(page);
    add(page.getComponent());
  }

  private boolean isFirstPage() {
    return currentPage == 0;
  }

  private boolean isLastPage() {
    final int lastPage = pages.size() - 1;
    return currentPage == lastPage;
  }

  private void goPrevious() {
    if (isFirstPage()) {
      return;
    }
    currentPage--;
    cardLayout.previous(this);
    refresh();
  }

  private void goNext() {
    // CardLayout.next wraps from the last card to the first, so without this guard index and card
    // would drift apart; with four pages, index 3 stops here.
    if (isLastPage()) {
      return;
    }
    currentPage++;
    cardLayout.next(this);
    refresh();
  }

  private void refresh() {
    updateTitle();
    updateActions();
  }

  private void updateTitle() {
    final int lastPage = pages.size() - 1;
    if (currentPage < 0 || currentPage > lastPage) {
      return;
    }
    final WelcomePage currentPanel = pages.get(currentPage);
    dialog.setTitle(currentPanel.getTitle());
  }

  private void updateActions() {
    previousAction.updateEnabled();
    nextAction.updateEnabled();
  }

  final class PreviousAction extends AbstractAction {
    PreviousAction() {
      super(Messages2.PREVIOUS_BUTTON);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      goPrevious();
    }

    void updateEnabled() {
      setEnabled(!isFirstPage());
    }
  }

  final class NextAction extends AbstractAction {
    NextAction() {
      super(Messages2.NEXT_BUTTON);
      // These DialogWrapper keys make Next the default button, pressed by Enter, and the one
      // focused when the dialog opens.
      putValue("DefaultAction", Boolean.TRUE);
      putValue("FocusedAction", Boolean.TRUE);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      goNext();
    }

    void updateEnabled() {
      setEnabled(!isLastPage());
    }
  }

  /**
   * Zero-based; callers wanting a page number add one.
   */
  public int getCurrentPage() {
    return currentPage;
  }
}
