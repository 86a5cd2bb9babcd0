/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.ui.DialogWrapper (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * A dialog: the subclass gives its center panel and actions, {@link #init} builds it, {@link #show}
 * shows it (modal ones block until closed). Without a screen, show records the dialog as open and
 * returns, so a driver (a test, the host's start) can press its buttons.
 */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
  private static final List<DialogWrapper> OPEN = new CopyOnWriteArrayList<>();

  /** How modal a dialog is. */
  public enum IdeModalityType {
    IDE,
    PROJECT,
    MODELESS
  }

  /** How the dialog's frame looks. */
  public enum DialogStyle {
    NO_STYLE,
    COMPACT
  }

  private final JRootPane rootPane = new JRootPane();
  private String title = "";
  private String okText = "OK";
  private String cancelText = "Cancel";
  private boolean modal = true;
  private boolean resizable = true;
  private int exitCode = CANCEL_EXIT_CODE;
  private JDialog dialog;
  private Dimension size;
  /** The component that gets the focus when the dialog opens; a subclass may set it. */
  protected JComponent myPreferredFocusedComponent;
  private final Action okAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };
  private final Action cancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };

  protected DialogWrapper(Project project) {
    this(project, true);
  }

  protected DialogWrapper(Project project, boolean canBeParent) {
  }

  protected DialogWrapper(Project project, Component parent, boolean canBeParent, IdeModalityType modality,
      boolean createSouth) {
    this.modal = modality != IdeModalityType.MODELESS;
  }

  protected DialogWrapper(Component parent, boolean canBeParent) {
  }

  protected DialogWrapper(boolean canBeParent) {
  }

  /** The dialogs shown and not closed yet. */
  public static List<DialogWrapper> openDialogs() {
    return OPEN;
  }

  protected abstract JComponent createCenterPanel();

  protected DialogStyle getStyle() {
    return DialogStyle.NO_STYLE;
  }

  protected Action[] createActions() {
    return new Action[] {getOKAction(), getCancelAction()};
  }

  /** Buttons for the dialog's actions. */
  protected JComponent createSouthPanel() {
    JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (Action a : createActions()) {
      south.add(new JButton(a));
    }
    return south;
  }

  /** Builds the content: center panel above the buttons. */
  protected void init() {
    okAction.putValue(Action.NAME, okText);
    cancelAction.putValue(Action.NAME, cancelText);
    JPanel content = new JPanel(new BorderLayout());
    JComponent center = createCenterPanel();
    if (center != null) {
      content.add(center, BorderLayout.CENTER);
    }
    JComponent south = createSouthPanel();
    if (south != null) {
      content.add(south, BorderLayout.SOUTH);
    }
    rootPane.setContentPane(content);
  }

  public JRootPane getRootPane() {
    return rootPane;
  }

  public JComponent getContentPanel() {
    return (JComponent) rootPane.getContentPane();
  }

  public Window getWindow() {
    return dialog;
  }

  public void setTitle(String title) {
    this.title = title;
    if (dialog != null) {
      dialog.setTitle(title);
    }
  }

  public String getTitle() {
    return title;
  }

  public void setModal(boolean modal) {
    this.modal = modal;
  }

  public boolean isModal() {
    return modal;
  }

  public void setResizable(boolean resizable) {
    this.resizable = resizable;
  }

  protected void setOKButtonText(String text) {
    okText = text;
    okAction.putValue(Action.NAME, text);
  }

  protected void setCancelButtonText(String text) {
    cancelText = text;
    cancelAction.putValue(Action.NAME, text);
  }

  public Action getOKAction() {
    return okAction;
  }

  public Action getCancelAction() {
    return cancelAction;
  }

  protected ValidationInfo doValidate() {
    return null;
  }

  /** Closes with OK unless validation refuses. */
  protected void doOKAction() {
    if (doValidate() == null) {
      close(OK_EXIT_CODE);
    }
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    OPEN.remove(this);
    if (dialog != null) {
      dialog.dispose();
      dialog = null;
    }
    dispose();
  }

  protected void dispose() {
  }

  public int getExitCode() {
    return exitCode;
  }

  public boolean isOK() {
    return exitCode == OK_EXIT_CODE;
  }

  public boolean isShowing() {
    return OPEN.contains(this);
  }

  public boolean isVisible() {
    return isShowing();
  }

  /** The window that holds the dialog. */
  public final class Peer {
    /** The dialog's window, made on first use; null without a screen. */
    public Window getWindow() {
      if (dialog == null && !GraphicsEnvironment.isHeadless()) {
        dialog = new JDialog((Window) null, title, modal ? java.awt.Dialog.ModalityType.APPLICATION_MODAL
            : java.awt.Dialog.ModalityType.MODELESS);
      }
      return dialog;
    }
  }

  public Peer getPeer() {
    return new Peer();
  }

  /** Size of the window when shown (else packed to its content). */
  public void setSize(int width, int height) {
    size = new Dimension(width, height);
    if (dialog != null) {
      dialog.setSize(size);
    }
  }

  /** False: the subclass wants its input validated as it is typed, not only on OK. */
  protected boolean postponeValidation() {
    return true;
  }

  /** Shows the dialog; a modal one on a screen returns when it is closed. */
  public void show() {
    OPEN.add(this);
    System.err.println("[dialog] " + getClass().getName() + ": " + title);
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    getPeer().getWindow();
    dialog.setContentPane(rootPane);
    dialog.setResizable(resizable);
    dialog.pack();
    if (size != null) {
      dialog.setSize(size);
    }
    dialog.setLocationRelativeTo(null);
    final JComponent focused = getPreferredFocusedComponent();
    if (focused != null) {
      dialog.addWindowFocusListener(new java.awt.event.WindowAdapter() {
        @Override
        public void windowGainedFocus(java.awt.event.WindowEvent e) {
          focused.requestFocusInWindow();
        }
      });
    }
    dialog.setVisible(true);
  }

  /** The component to focus when the dialog opens, or null. */
  public JComponent getPreferredFocusedComponent() {
    return myPreferredFocusedComponent;
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }
}
