/*
 * Gives each license-key field a new upper-casing MaskFormatter that takes four hyphen-separated
 * groups of four letters or digits, with '×' in each unfilled position, or returns null if the
 * mask fails to parse.
 */
package com.zalviren.intellij.plugin.license;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.MaskFormatter;

final class LicenseKeyFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
  @Override
  public final JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
    MaskFormatter formatter;
    try {
      formatter = new UpperCaseMaskFormatter("AAAA-AAAA-AAAA-AAAA");
    } catch (ParseException e) {
      return null;
    }
    formatter.setPlaceholderCharacter('×');
    return formatter;
  }
}
