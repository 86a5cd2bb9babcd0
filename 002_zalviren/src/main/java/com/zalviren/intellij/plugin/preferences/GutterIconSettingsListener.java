/*
 * Interface with no methods, so implementers receive no callbacks.
 */
package com.zalviren.intellij.plugin.preferences;

public interface GutterIconSettingsListener {
}
