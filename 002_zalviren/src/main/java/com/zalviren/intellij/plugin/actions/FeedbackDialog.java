/*
 * Modal confirmation dialog shown before the feedback survey opens: a centred, non-resizable label
 * with confirmation text from the message bundle, plus OK and Cancel buttons whose exit codes
 * decide what showAndGet returns.
 */
package com.zalviren.intellij.plugin.actions;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

final class FeedbackDialog extends DialogWrapper {

  private JPanel centerPanel;

  FeedbackDialog(@Nullable Project project) {
    super(project);
    setTitle(Messages2.FEEDBACK_DIALOG_TITLE);
    // centerPanel must be filled before init(), which builds the window and calls
    // createCenterPanel.
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout(0, 0));

    JLabel label = new JLabel();
    label.setHorizontalAlignment(SwingConstants.CENTER);
    // The bundle string may carry '&' mnemonic markers, which are stripped here before the label
    // shows the text.
    setTextWithMnemonic(
        label,
        ResourceBundle.getBundle("com/zalviren/intellij/plugin/i18n/messages")
            .getString("feedback_confirmation_body"));
    centerPanel.add(label, BorderLayout.CENTER);
    setResizable(false);
    init();
  }

  /** This gets put in the "Center" section of the window content. */
  @Nullable
  @Override
  protected final JComponent createCenterPanel() {
    return centerPanel;
  }

  @Override
  protected final Action[] createActions() {
    // Each button closes the dialog with its own exit code; only OK makes showAndGet return true.
    return new Action[] {new OkAction(), new CancelAction()};
  }

  // Sets the label text; the first single '&' marks the mnemonic and "&&" gives a literal '&'.
  private static void setTextWithMnemonic(JLabel label, String text) {
    StringBuffer result = new StringBuffer();
    boolean foundMnemonic = false;
    char mnemonic = 0;
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skip the '&' and look at the character after it; a lone trailing '&' is dropped.
        i++;
        if (i == text.length()) {
          break;
        }
        if (!foundMnemonic && text.charAt(i) != '&') {
          foundMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the output text: "Open &&File &Now" becomes "Open &File Now"
          // with mnemonic 'N' at index 11.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (foundMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /** Action for the "OK" button. */
  final class OkAction extends DialogWrapperExitAction {
    private OkAction() {
      super(FeedbackDialog.this, "OK", OK_EXIT_CODE);
    }
  }

  /** Action for the "Cancel" button. */
  final class CancelAction extends DialogWrapperExitAction {
    public CancelAction() {
      super(FeedbackDialog.this, "Cancel", CANCEL_EXIT_CODE);
    }
  }
}
