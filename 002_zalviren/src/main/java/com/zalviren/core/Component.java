package com.zalviren.core;

/**
 * A part that a loader registers and that is built from the loader's {@link ComponentConfig}.
 */
public interface Component {
}
