package com.zalviren.tir;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.util.TirUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * A mutable block (list) of steps.
 */
public final class StepBlock implements StepContainer {
  /**
   * Insertion order is step order. Inserter edits this list directly.
   */
  private final List<Step> steps = new ArrayList<>();

  public StepBlock() {}

  public StepBlock(final List<Step> steps) {
    // Only checked when assertions are enabled. With duplicates, removeStep and the Inserter's
    // indexOf would act on the first copy only.
    assert steps.stream().distinct().count() == steps.size()
        : "Steps in a block are expected to be distinct";
    this.steps.addAll(steps);
  }

  @Override
  public final List<Step> getSteps() {
    // Returns the live list, so caller edits change this block.
    return steps;
  }

  public final void removeStep(final Step step) {
    // Removes the first equal step only.
    steps.remove(step);
  }

  public final void removeStepsIf(final Predicate<Step> stepRemovePredicate) {
    steps.removeIf(stepRemovePredicate);
  }

  @Override
  public final String toString() {
    final StringBuilder result = new StringBuilder();
    result.append("{ ").append(TirUtils.formatList(steps)).append("}");
    return result.toString();
  }

  /**
   * A helper class for inserting steps into a block.
   */
  public static final class Inserter {
    private final StepBlock block;
    private InsertPosition position;
    private Step anchor;
    private int index;

    /**
     * Starts in APPEND mode.
     */
    public static Inserter forBlock(final StepBlock block) {
      return new Inserter(block, InsertPosition.APPEND);
    }

    public enum InsertPosition {
      PREPEND,
      BEFORE,
      AFTER,
      APPEND
    }

    private Inserter(final StepBlock block, final InsertPosition position) {
      this.block = block;
      this.position = position;
    }

    /**
     * Position setters return this for chaining. PREPEND and APPEND clear the anchor.
     */
    public final Inserter prepend() {
      position = InsertPosition.PREPEND;
      anchor = null;
      return this;
    }

    public final Inserter append() {
      position = InsertPosition.APPEND;
      anchor = null;
      return this;
    }

    public final Inserter insertBefore(final Step anchor) {
      position = InsertPosition.BEFORE;
      this.anchor = anchor;
      return this;
    }

    public final Inserter insertAfter(final Step anchor) {
      position = InsertPosition.AFTER;
      this.anchor = anchor;
      return this;
    }

    public final void addStep(final Step step) {
      insertSteps(Collections.singletonList(step));
    }

    public final void addBlock(final StepContainer block) {
      insertSteps(block.getSteps());
    }

    /** Inserts contiguous block of steps. */
    private void insertSteps(final List<Step> steps) {
      // Returns early on an empty list, so steps.get(size - 1) below never fails and position and
      // anchor stay unchanged.
      if (steps.isEmpty()) {
        return;
      }

      block.steps.addAll(insertionIndex(), steps);

      // The last inserted step becomes the new anchor, so repeated prepends or inserts-after keep
      // call order. Prepending A then B gives [A, B, ...], not [B, A, ...].
      if (position == InsertPosition.PREPEND || position == InsertPosition.AFTER) {
        insertAfter(steps.get(steps.size() - 1));
      }
      // Moves the cached index past the inserted steps. With BEFORE, an anchor at 2 and three new
      // steps, the anchor and index both become 5.
      index += steps.size();
    }

    /**
     * Also updates the cached index as a side effect.
     */
    private int insertionIndex() {
      if (position == InsertPosition.PREPEND) {
        index = 0;
      } else if (position == InsertPosition.APPEND) {
        index = block.steps.size();
      } else {
        // First compare the stored index with the anchor for multiple inserts after the same anchor.
        // If this fails, find the anchor's index in the steps list
        if (index < 0 || index >= block.steps.size() || block.steps.get(index) != anchor) {
          index = block.steps.indexOf(anchor);
        }
        if (index < 0) {
          // An anchor that is not in the block throws, and nothing is inserted.
          throw new NoSuchElementException();
        }
        if (position == InsertPosition.AFTER) {
          // The stored index keeps pointing at the anchor
          return index + 1;
        }
      }
      // else InsertPosition.BEFORE: Insert before the anchor step, i.e. at anchorStep's old index
      // value, which stays unchanged.
      return index;
    }
  }
}
