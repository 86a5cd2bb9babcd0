package com.zalviren.cover.sandbox.execution;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documentation annotation to show that a method or class runs user code (code under test), and
 * does so only through the sandbox's protected execution (security policy, timeouts, captured
 * output).
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Documented
public @interface CallsUserCodeProtected {}
