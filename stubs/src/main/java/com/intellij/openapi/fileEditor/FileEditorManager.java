/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileEditor.FileEditorManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.host.HostEditor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.swing.JComponent;

/** The files open in a project's editors. */
public class FileEditorManager {
  private final Project project;
  private final List<FileEditor> open = new ArrayList<>();

  public FileEditorManager(Project project) {
    this.project = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  /** Opens the file (once) at the place; the host prints what it opens. */
  public synchronized Editor openTextEditor(OpenFileDescriptor descriptor, boolean focus) {
    Document doc = FileDocumentManager.getInstance().getDocument(descriptor.getFile());
    int offset = doc == null ? 0 : Math.min(doc.getTextLength(), doc.getLineStartOffset(descriptor.getLine()) + descriptor.getColumn());
    HostEditor editor = new HostEditor(project, doc, offset);
    VirtualFile file = descriptor.getFile();
    if (getSelectedEditor(file).isEmpty()) {
      open.add(new FileEditor() {
        @Override
        public VirtualFile getFile() {
          return file;
        }

        @Override
        public JComponent getComponent() {
          return editor.getComponent();
        }
      });
    }
    System.err.println("[editor] opened " + file.getPath() + ":" + (descriptor.getLine() + 1));
    return editor;
  }

  /** Opens a preview tab named {@code name} that shows {@code file}. */
  public synchronized void openPreview(String name, VirtualFile file) {
    open.add(new FileEditor() {
      @Override
      public VirtualFile getFile() {
        return file;
      }

      @Override
      public JComponent getComponent() {
        return new javax.swing.JLabel(file.getName());
      }

      @Override
      public String getName() {
        return name;
      }
    });
    System.err.println("[editor] opened " + name + ": " + file.getName());
  }

  public synchronized Optional<FileEditor> getSelectedEditor(VirtualFile file) {
    return open.stream().filter(e -> e.getFile().equals(file)).findFirst();
  }

  public synchronized FileEditor[] getAllEditors() {
    return open.toArray(new FileEditor[0]);
  }

  public synchronized VirtualFile[] getOpenFiles() {
    return open.stream().map(FileEditor::getFile).toArray(VirtualFile[]::new);
  }
}
