/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): an editor open on
 * a file, with its caret.
 */
package com.intellij.host;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** An editor: a document, a caret and a component that stands for it. */
public class HostEditor implements Editor {
  private final Project project;
  private final Document document;
  private final JPanel component = new JPanel();
  private int offset;

  public HostEditor(Project project, Document document, int offset) {
    this.project = project;
    this.document = document;
    this.offset = offset;
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public CaretModel getCaretModel() {
    return new CaretModel() {
      @Override
      public int getOffset() {
        return offset;
      }

      @Override
      public void moveToOffset(int o) {
        offset = o;
      }
    };
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public JComponent getComponent() {
    return component;
  }

  @Override
  public JComponent getContentComponent() {
    return component;
  }
}
