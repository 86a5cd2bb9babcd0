/*
 * Empty implementation; it compiles only because the interface declares no abstract methods.
 */
package com.zalviren.cover.spring.xml.stubs;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;

public final class NullObjectConstructor implements SpringObjectConstructor {
}
