package com.zalviren.cover.agent.common;

/**
 * The one lock of the agent: instrumentation bookkeeping and the runtime hooks that read or grow
 * the same data synchronize on {@link #SINGLETON}, so no hook sees a half-registered class.
 */
public enum GlobalAgentLockObject {
  SINGLETON
}
