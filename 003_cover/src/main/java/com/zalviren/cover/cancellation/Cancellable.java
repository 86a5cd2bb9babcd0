/*
 * Marks methods and constructors whose executions CancelAspect checks for cancellation.
 */
package com.zalviren.cover.cancellation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Cancellable {
}
