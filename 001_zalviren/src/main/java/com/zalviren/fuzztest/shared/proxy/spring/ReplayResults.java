package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * What a controller answered to a replayed MockMvc request.
 */
public interface ReplayResults {
}
