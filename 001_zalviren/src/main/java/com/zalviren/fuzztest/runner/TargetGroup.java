/*
 * Turns generated Tir objects into test cases that all carry one shared quality, and keeps a link
 * to the FuzzResult that produced them. The public messages list collects notes for this group
 * alongside the test cases.
 */
package com.zalviren.fuzztest.runner;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.quality.Quality;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Test cases generated for a fuzz result. */
@DoesNotCallUserCode
public final class TargetGroup {
  private final List<TestCase> targets;
  public final List<BaseMessage> messages = new ArrayList<>();
  private final FuzzResult owner;

  @DoesNotCallUserCode
  public TargetGroup(List<Tir> generatedTargets, FuzzResult owner, Quality quality) {
    // Each Tir becomes one TestCase with the same quality, keeping the input order, before the
    // private constructor stores the list.
    this(owner,
      generatedTargets.stream()
        .map(t -> new TestCase(t, quality))
        .collect(Collectors.toList()));
  }

  @DoesNotCallUserCode
  private TargetGroup(FuzzResult owner, List<TestCase> targets) {
    this.owner = owner;
    this.targets = targets;
  }

  @DoesNotCallUserCode
  public final List<TestCase> getTargets() {
    // Returns the stored list itself rather than a copy, so changes made through it are seen by
    // every holder.
    return this.targets;
  }

  @DoesNotCallUserCode
  public final FuzzResult getOwner() {
    return owner;
  }
}
