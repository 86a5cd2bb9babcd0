/*
 * Stand-in for the IntelliJ platform's com.intellij.util.xmlb.annotations.OptionTag (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.xmlb.annotations;

import com.intellij.util.xmlb.Converter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the converter that turns a stored field into text and back. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface OptionTag {
  @SuppressWarnings("rawtypes")
  Class<? extends Converter> converter() default Converter.class;
}
