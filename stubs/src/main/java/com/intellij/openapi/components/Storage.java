/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.components.Storage (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A file a persistent component's state is stored in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
  String value() default "";
}
