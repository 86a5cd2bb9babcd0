/*
 * Runs a caller-supplied hook before each task is handed to the classgraph auto-closeable thread
 * pool.
 */
package com.zalviren.index;

import nonapi.io.github.classgraph.concurrency.AutoCloseableExecutorService;

public final class HookedExecutorService extends AutoCloseableExecutorService {

	private Runnable preExecuteHook;

	public HookedExecutorService(int threadCount, Runnable preExecuteHook) {
		super(threadCount);
		this.preExecuteHook = preExecuteHook;
	}

	@Override
	public final void execute(Runnable command) {
		// Runs on the submitting thread; if the hook throws, the task is never submitted.
		preExecuteHook.run();
		super.execute(command);
	}
}
