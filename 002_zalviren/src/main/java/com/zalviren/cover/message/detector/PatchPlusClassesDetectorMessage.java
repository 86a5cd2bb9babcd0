/*
 * Reports the classes in or affected by a patch. It stores them as the text form of a sorted list,
 * so their order does not depend on the iteration order of the input collection.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PatchPlusClassesDetectorMessage extends ProgressInfoMessage {
  // String form of the sorted list of classes in or affected by the patch
  public final String patchPlusClasses;

  /**
   * Jackson restores the stored text unchanged, so the test instance "foo" has no brackets.
   */
  private PatchPlusClassesDetectorMessage(@JsonProperty("patchPlusClasses") String patchPlusClasses) {
    this.patchPlusClasses = patchPlusClasses;
  }

  public PatchPlusClassesDetectorMessage(Collection<String> patchPlusClasses) {
    // Sorts by natural String order and uses List.toString, so {"b", "a"} becomes "[a, b]" and an
    // empty collection becomes "[]". A null element makes the sort throw NullPointerException.
    this.patchPlusClasses = patchPlusClasses.stream().sorted().collect(Collectors.toList()).toString();
  }

  @Override
  public @JsonIgnore String getMessage() {
    return "Classes in or affected by the patch are: " + this.patchPlusClasses;
  }

  @TestingOnly
  static List<PatchPlusClassesDetectorMessage> createTestInstances() {
    return Collections.singletonList(new PatchPlusClassesDetectorMessage("foo"));
  }
}
