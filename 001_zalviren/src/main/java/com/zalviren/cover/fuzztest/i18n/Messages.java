package com.zalviren.cover.fuzztest.i18n;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the fuzz session's log lines. Eclipse NLS fills each public static String field from
 * the entry of messages.properties in this package whose key is the field name.
 */
public class Messages {
  private static final String BUNDLE_NAME = "com.zalviren.cover.fuzztest.i18n.messages"; //$NON-NLS-1$

  public static String failed_to_initialise_byte_buddy;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
}
