/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.EditorTextField (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A one-line editor whose text is a host document. */
public class EditorTextField extends JPanel implements TextAccessor {
  private final Document document = EditorFactory.getInstance().createDocument("");
  private final JTextField field = new JTextField();
  private boolean syncing;

  public EditorTextField() {
    super(new BorderLayout());
    add(field, BorderLayout.CENTER);
    field.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        sync();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        sync();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        sync();
      }
    });
  }

  private void sync() {
    if (!syncing) {
      document.setText(field.getText());
    }
  }

  public Document getDocument() {
    return document;
  }

  @Override
  public String getText() {
    return document.getText();
  }

  @Override
  public void setText(String text) {
    syncing = true;
    try {
      document.setText(text == null ? "" : text);
      field.setText(text);
    } finally {
      syncing = false;
    }
  }
}
