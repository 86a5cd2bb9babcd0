/*
 * A DocumentFilter that wraps another one and upper-cases the text on every insert and replace,
 * using StringUtils.upperCase, before passing the call on to the wrapped filter. Removals are
 * passed on unchanged, and instances can only be obtained through wrap.
 */
package com.zalviren.intellij.plugin.license;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.lang3.StringUtils;

final class UpperCaseDocumentFilter extends DocumentFilter {
  private final DocumentFilter delegate;

  private UpperCaseDocumentFilter(DocumentFilter delegate) {
    this.delegate = delegate;
  }

  /**
   * A filter that is already an UpperCaseDocumentFilter is returned as it is, so wrapping twice
   * does not add a second layer.
   */
  static DocumentFilter wrap(DocumentFilter delegate) {
    return delegate instanceof UpperCaseDocumentFilter
      ? delegate
      : new UpperCaseDocumentFilter(delegate);
  }

  @Override
  public final void remove(FilterBypass fb, int offs, int length) throws BadLocationException {
    delegate.remove(fb, offs, length);
  }

  @Override
  public final void insertString(FilterBypass fb, int offs, String str, AttributeSet a)
    throws BadLocationException {
    delegate.insertString(fb, offs, StringUtils.upperCase(str), a);
  }

  @Override
  public final void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a)
    throws BadLocationException {
    delegate.replace(fb, offs, length, StringUtils.upperCase(str), a);
  }
}
