/*
 * Checked exception raised when a patch delta cannot be applied to a document.
 */
package com.zalviren.intellij.plugin.insertion;

@SuppressWarnings("serial")
public final class PatchApplyException extends Exception {

  public PatchApplyException(final String message, final Throwable ex) {
    super(message, ex);
  }
}
