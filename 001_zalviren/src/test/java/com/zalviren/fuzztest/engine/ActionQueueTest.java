package com.zalviren.fuzztest.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

/**
 * The refinement loop's queue: the highest-ranked action runs first and is charged to the budget
 * of the seed test it came from; once a seed's budget is spent its actions are pruned away.
 */
class ActionQueueTest {
  private static final ClassLoaderProvider LOADER =
      new ClassLoaderProvider(ActionQueueTest.class.getClassLoader());

  private static Tir test(int value) {
    TestTirBuilder builder = TestTirBuilder.create(LOADER);
    return builder.act(builder.invokeStatic(
        Integer.class, "valueOf", "(I)Ljava/lang/Integer;", builder.immediate(value)));
  }

  private static Action child(InitialAction root, int rank, int value) {
    return new Action(LOADER, test(value), 0, 1, root.testIndex, root, 1, rank, 0,
        new LinkedHashMap<>()) {
      @Override
      public Plan createPlan(int currentGeneration) {
        return Plan.EMPTY;
      }
    };
  }

  @Test
  void spentSeedsLoseTheirActions() {
    ActionQueue queue = new ActionQueue();
    InitialAction first = new InitialAction(LOADER, test(0), 0);
    InitialAction second = new InitialAction(LOADER, test(1), 1);
    queue.addBudget(first, 1);
    queue.addBudget(second, 5);
    Action low = child(second, 3, 10);
    Action high = child(second, 7, 11);
    Action ofFirst = child(first, 5, 12);
    queue.enqueue(low);
    queue.enqueue(ofFirst);
    queue.enqueue(high);

    queue.pruneToLimit(10);
    assertSame(high, queue.dequeue());
    assertSame(ofFirst, queue.dequeue());
    queue.enqueue(child(first, 9, 13));
    queue.pruneToLimit(10);
    assertSame(low, queue.dequeue());
    assertTrue(queue.isEmpty());
  }

  @Test
  void aStateIsSeenOnce() {
    ActionQueue queue = new ActionQueue();
    assertTrue(queue.markSeen(test(4)));
    assertFalse(queue.markSeen(test(4)));
    assertTrue(queue.markSeen(test(5)));
  }
}
