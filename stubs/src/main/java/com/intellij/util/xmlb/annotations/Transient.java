/*
 * Stand-in for the IntelliJ platform's com.intellij.util.xmlb.annotations.Transient (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Keeps a field or property out of the stored state. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface Transient {
}
