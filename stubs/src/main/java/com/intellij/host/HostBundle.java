/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the host's own
 * texts that the plug-in asks for by key (host-messages.properties beside this class).
 */
package com.intellij.host;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The host's texts. */
public final class HostBundle {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.intellij.host.host-messages");

  private HostBundle() {
  }

  /** The text of the key with the parameters filled in; the key itself when there is no text. */
  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(BUNDLE.getString(key), params);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
