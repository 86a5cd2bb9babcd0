/*
 * An implementation of SpringObjectConstructor that declares no members of its own.
 */
package com.zalviren.cover.spring.proxy.defaults;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;

public final class EmptyObjectConstructor implements SpringObjectConstructor {

}
