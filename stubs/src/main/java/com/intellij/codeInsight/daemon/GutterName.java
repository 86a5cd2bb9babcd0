/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.daemon.GutterName (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.daemon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the name a gutter marker provider shows in the settings. */
@Retention(RetentionPolicy.CLASS)
public @interface GutterName {
}
