/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.fileEditor.FileDocumentManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the documents of files; saving writes them to disk. */
public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public Document getDocument(VirtualFile file) {
    if (file == null || file.isDirectory() || !file.exists()) {
      return null;
    }
    return documents.computeIfAbsent(file, f -> {
      try {
        return new DocumentImpl(f.contentsAsString());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  public VirtualFile getFile(Document document) {
    for (Map.Entry<VirtualFile, Document> e : documents.entrySet()) {
      if (e.getValue() == document) {
        return e.getKey();
      }
    }
    return null;
  }

  public void saveDocument(Document document) {
    VirtualFile f = getFile(document);
    if (f != null) {
      try {
        f.setBinaryContent(document.getText().getBytes(java.nio.charset.StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public void saveAllDocuments() {
    documents.values().forEach(this::saveDocument);
  }

  /** Forgets a file's document, so it is read again from disk. */
  public void reloadFromDisk(Document document) {
    VirtualFile f = getFile(document);
    if (f != null) {
      documents.remove(f);
    }
  }
}
