/*
 * A function from a receiver step to a block: it adds the pre-built argument setup steps to a
 * fresh builder, then appends an instance invocation of the stored call on that receiver with the
 * bound argument steps.
 */
package com.zalviren.cover.parameter.binding;

import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.function.Function;

public final class BoundArgumentFunction implements Function<Step, BlockResult> {
  private final ParameterBinder.BoundParameters bindings;
  private final ArgumentFlags call;
  private final ClassLoaderProvider context;

  BoundArgumentFunction(ParameterBinder.BoundParameters bindings, ArgumentFlags call, ClassLoaderProvider context) {
    this.bindings = bindings;
    this.call = call;
    this.context = context;
  }

  public final BlockResult applyTo(Step thiz) {
    TestTirBuilder builder = TestTirBuilder.create(context);
    builder.addHelper(bindings.context);
    // The setup block is added before the call, so every argument step it defines comes before the
    // invocation.
    return builder.buildBlockResult(builder.invokeInstance(call, thiz, bindings.arguments));
  }

  @Override
  public final BlockResult apply(Step thiz) {
    return applyTo(thiz);
  }
}
