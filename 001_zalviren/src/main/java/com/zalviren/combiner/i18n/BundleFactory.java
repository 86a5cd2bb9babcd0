package com.zalviren.combiner.i18n;

import java.util.ResourceBundle;

/**
 * The combiner's messages.
 */
public final class BundleFactory {

  private static final String BUNDLE = "com/zalviren/combiner/i18n/messages";

  private BundleFactory() {}

  public static ResourceBundle getBundle() {
    return ResourceBundle.getBundle(BUNDLE);
  }
}
