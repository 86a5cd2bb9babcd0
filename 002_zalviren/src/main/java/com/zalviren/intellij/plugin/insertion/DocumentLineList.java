package com.zalviren.intellij.plugin.insertion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import java.util.AbstractList;

/**
 * Represents the lines of an IntelliJ document as a list of strings.
 */
final class DocumentLineList extends AbstractList {

  private final Document document;

  DocumentLineList(final Document document) {
    this.document = document;
  }

  /**
   * Counts the number of lines in the document. An empty document is considered to have one empty
   * line.
   */
  @Override
  public final int size() {
    // The document can report zero lines when empty; counting one empty line keeps size consistent
    // with get and remove at index 0.
    return Math.max(1, this.document.getLineCount());
  }

  /**
   * Deletes a single line from the document, also removing the end-of-line character.
   */
  @Override
  public final Object remove(final int lineIndex) {
    // The single empty line of an empty document has nothing to delete, so index 0 is a no-op and
    // any other index is out of range.
    if (this.document.getLineCount() == 0) {
      if (lineIndex == 0) {
        return null;
      } else {
        throw new IndexOutOfBoundsException("Index out of range: " + lineIndex);
      }
    }
    final int startOffset = this.document.getLineStartOffset(lineIndex);
    // Adding the separator length deletes the line break as well; the last line has no break, so
    // nothing extra is removed there.
    final int endOffset = this.document.getLineEndOffset(lineIndex)
        + this.document.getLineSeparatorLength(lineIndex);
    this.document.deleteString(startOffset, endOffset);
    return null;
  }

  /**
   * Inserts a string at the document line with the specified index, adding a line separator at the
   * end of the string.
   */
  @Override
  public final void add(final int index, final Object element) {
    final String line = (String) element;
    int documentLines;
    int offset;
    // Adding at index 1 of an empty document puts a break in first, so the new line lands after
    // the empty line 0.
    if (((documentLines = this.document.getLineCount()) == 0) && (index == 1)) {
      this.document.insertString(0, "\n");
      offset = this.document.getLineSeparatorLength(0);
    } else if (index == 0 || documentLines == 0) {
      offset = 0;
    } else if (index < documentLines) {
      offset = this.document.getLineStartOffset(index);
    } else {
      // Any index at or past the line count appends at the end of the text.
      offset = this.document.getTextLength();
    }
    // The break goes in first and the text is then inserted before it at the same offset, so "foo"
    // at offset 5 yields "foo\n" starting at 5.
    this.document.insertString(offset, "\n");
    this.document.insertString(offset, line);
  }

  /**
   * Returns the line with the specified index, without trailing line separator.
   */
  @Override
  public final Object get(final int index) {
    final int startOffset = this.document.getLineStartOffset(index);
    final int endOffset = this.document.getLineEndOffset(index);
    return this.document.getText(TextRange.create(startOffset, endOffset));
  }
}
