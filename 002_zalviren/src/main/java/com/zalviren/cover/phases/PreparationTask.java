/*
 * Runs the preparation phase by marking it, then registering the listener with the generation
 * context on the given executor and waiting for that call to finish. Any failure becomes a
 * BaseException carrying CompilationMessage. cancel hands the context to
 * GeneratorUtils.cancelObjects.
 */
package com.zalviren.cover.phases;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.commons.cancel.Cancellable2;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.environment.CompilationMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

public class PreparationTask implements Cancellable2 {
  private static final Logger LOG = LogConfig.getLoggerFor(PreparationTask.class);

  /**
   * Runs the registration call, but the calling thread still waits for it, so run is synchronous
   * for its caller.
   */
  private final ExecutorService executor;
  private final GenerationContext compiler;
  private final TestGenerationListener request;

  public PreparationTask(
      ExecutorService executor, GenerationContext compiler, TestGenerationListener request) {
    this.executor = executor;
    this.compiler = compiler;
    this.request = request;
  }

  @Cancellable
  public final void run() throws BaseException {
    GeneratorUtils.setPhase(Phase.PREPARING_PHASE);
    try {
      // join blocks the calling thread until the context's build, which reports to the listener,
      // returns. A failure in the build arrives here wrapped in a CompletionException.
      CompletableFuture.runAsync(() -> compiler.addListener(request), executor).join();
    } catch (Exception e) {
      // Every exception, including the CompletionException from join and any unchecked one, is
      // turned into one BaseException with CompilationMessage.
      throw new BaseException(new CompilationMessage());
    }
  }

  @Override
  public void cancel() {
    GeneratorUtils.cancelObjects(compiler);
  }
}
