/*
 * A MaskFormatter whose document filter upper-cases typed or pasted text before the inherited
 * filter applies the mask to it.
 */
package com.zalviren.intellij.plugin.license;

import java.text.ParseException;

import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

final class UpperCaseMaskFormatter extends MaskFormatter {
  UpperCaseMaskFormatter(String mask) throws ParseException {
    super(mask);
  }

  @Override
  protected final DocumentFilter getDocumentFilter() {
    return UpperCaseDocumentFilter.wrap(super.getDocumentFilter());
  }
}
