package com.zalviren.fuzztest.generation2;

/**
 * The state of one fuzz session's run, which the session holds and hands to the scenario
 * strategies through FuzzSession.getState. Its callers read no member of it yet.
 */
public final class RunState {
}
