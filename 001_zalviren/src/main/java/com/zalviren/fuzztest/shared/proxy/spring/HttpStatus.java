package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A Spring {@code HttpStatus} of the user's Spring version.
 */
public interface HttpStatus {
}
