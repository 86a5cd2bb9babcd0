package com.zalviren.cover.message.coveragereport;

/**
 * A coverage reporting problem after which no report can be produced.
 */
public abstract class FatalCoverageReportingMessage extends CoverageReportingMessage {}
