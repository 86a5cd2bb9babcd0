package com.zalviren.core;

/**
 * What a {@link Component} is built from: the loader that registers it.
 */
public interface ComponentConfig {
}
