package com.zalviren.cover.ris.extract.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.ris.SampleRecording;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StepGraphTest {

  @TempDir Path dir;

  /** The sample's recorded calls on its Shop become the steps of a test, each on the node of its receiver. */
  @Test
  @Timeout(120)
  void aRecordedRunBecomesTheStepsOfATest() throws Exception {
    Path trace = new TraceRoot(SampleRecording.record(dir)).openSelectedTrace().getRoot();
    StepGraph graph = new StepGraph();
    GraphEditor editor = graph.edit();
    for (Event event : SpringContextModel.load(trace)) {
      if (event instanceof Invocation2 && ((Invocation2) event).method.className.equals("sample.Shop")
          && !((Invocation2) event).method.methodName.equals("main")) {
        Invocation2 invocation = (Invocation2) event;
        for (Tag argument : invocation.arguments) {
          if (argument instanceof ObjectValue) {
            editor.registerStep(argument, editor.constantStep(((ObjectValue) argument).value));
          }
        }
        Call call = editor.simpleInvocationStep(invocation);
        if (!invocation.isThrowing()) {
          editor.registerStep(invocation.getResult(), call);
        }
      }
    }

    List<Call> calls = graph.getCalls();
    assertEquals("[<init>, add, add, total, total, discount, twice, discount]",
        calls.stream().map(call -> call.method.methodName).collect(Collectors.toList()).toString());
    // add returns this: the second add and total are made on the first add's result.
    assertSame(calls.get(0), calls.get(1).target);
    assertSame(calls.get(1), calls.get(2).target);
    assertSame(calls.get(2), calls.get(3).target);
    assertEquals("apple", ((Literal) calls.get(1).operands[0]).value);
    // A node still in use cannot be removed.
    assertThrows(IllegalArgumentException.class, () -> graph.remove(calls.get(0)));
  }
}
