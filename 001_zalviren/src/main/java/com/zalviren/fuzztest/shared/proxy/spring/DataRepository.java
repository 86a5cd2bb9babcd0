package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A Spring Data repository built for an entity class.
 */
public interface DataRepository {
}
