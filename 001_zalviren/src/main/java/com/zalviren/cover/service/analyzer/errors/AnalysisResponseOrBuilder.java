/*
 * Empty interface extending MessageOrBuilder, implemented by both messages and their builders.
 */
package com.zalviren.cover.service.analyzer.errors;

public interface AnalysisResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {
}
