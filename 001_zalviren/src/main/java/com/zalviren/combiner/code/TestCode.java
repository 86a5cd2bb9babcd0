package com.zalviren.combiner.code;

import com.github.difflib.DiffUtils;
import com.github.difflib.algorithm.DiffException;
import com.github.difflib.patch.Patch;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.util.StringHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The code the combiner produced for a test class: the complete source of the test class with
 * the new tests combined into it, and the members (methods under test) the new tests cover.
 */
public final class TestCode {

  private final String source;
  private final List<Member> members;

  /**
   * Builds the code of a combined test class.
   *
   * @param source the complete source of the test class with the new tests in it
   * @param members the methods under test that the new tests cover
   */
  public TestCode(final String source, final List<Member> members) {
    this.source = source;
    this.members = members;
  }

  /**
   * The line patch that turns the given text of the test file into this code. Against an empty
   * document the patch carries the complete test class.
   *
   * @param currentText the text of the test file as it is now
   * @return the line patch from the current text to this code
   */
  public Patch<String> createPatch(final String currentText) {
    try {
      return DiffUtils.diff(
          Arrays.asList(StringHelper.splitLines(currentText)),
          Arrays.asList(StringHelper.splitLines(source)));
    } catch (DiffException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The methods under test that the new tests cover.
   */
  public List<Member> getMembers() {
    return members;
  }
}
