package com.zalviren.runtime.sandbox.core.effects.handling;

/**
 * The outcome of running a piece of code: it returned, or it threw. The kinds of outcome say
 * through their own members which it was.
 */
public interface ExecutionOutcome {
}
