package com.zalviren.assertion.generator.sanitize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class DeadStepRemoverTest {

  /** The class under test: a static field the test may set, and the act call. */
  public static final class Target {
    public static String prefix;

    public static int half(int value) {
      return value / 2;
    }
  }

  @Test
  void keepsWhatTheActAndTheStoresUseAndDropsTheRest() {
    ClassLoaderProvider provider = new ClassLoaderProvider(getClass().getClassLoader());
    TestTirBuilder builder = TestTirBuilder.create(provider);
    Step unused = builder.immediate(5);
    Step stored = builder.immediate("p");
    Step store = builder.staticFieldPut(provider.resolveClass(Target.class.getName(), null), "prefix", stored);
    // A mock that only its own stubbing uses goes, stubbing and returned value with it.
    Step mock = builder.mockInstance(provider.resolveClass(Supplier.class.getName(), null));
    Step returned = builder.immediate("r");
    Step stubbing = builder.mockInstanceMethod(
        ArgumentFlags.fromTypeToken(provider.resolveMethod(provider.resolveClass(Supplier.class.getName()),
            "get", "()Ljava/lang/Object;", Collections.emptyList())),
        mock, Collections.emptyList(), new ReturnValueAction(returned));
    Step argument = builder.immediate(8);
    Tir tir = builder.act(builder.invokeStatic(Target.class, "half", "(I)I", argument));
    Step act = tir.getActSteps().get(0);

    List<Step> kept = DeadStepRemover.create().transform(tir).getStepList().getSteps();

    assertEquals(List.of(stored, store, argument, act), kept);
  }
}
