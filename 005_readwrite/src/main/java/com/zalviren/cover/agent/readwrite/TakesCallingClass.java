package com.zalviren.cover.agent.readwrite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a wrapper in {@link RuntimeWrappers} whose last parameter is the class that makes the
 * call: the instrumentation pushes the calling class after the wrapped call's arguments. Read
 * reflectively when the wrappers are collected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TakesCallingClass {}
