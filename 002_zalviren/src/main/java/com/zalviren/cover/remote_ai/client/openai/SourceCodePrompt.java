/*
 * Holds the full source text of the class under test as a prompt fragment, looked up once through
 * SourceFinder at construction.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.assertion.generator.core.TextFragments;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.prompt.SourceFinder;

final class SourceCodePrompt implements TextFragments.Fragment {

  public SourceCodePrompt(ClassUnderTest classUnderTest, SourceFinder sourceFinder) {
    StringBuilder builder = new StringBuilder();
    // hasSource is checked first so that findSource(...).get() is reached only when source exists.
    // Otherwise construction fails with a BaseException naming the class, which aborts request
    // building.
    boolean sourceFound = sourceFinder.hasSource(ClassName.of(classUnderTest.getClassName()));
    if (!sourceFound) {
      throw new BaseException(
          new UnexpectedMessage("Failed to find source code for "
                  + classUnderTest.getClassName()));
    } else {
      builder.append(sourceFinder.findSource(ClassName.of(classUnderTest
              .getClassName())).get());
    }
    this.source = builder.toString();
  }

  private final String source;

  @Override
  public String toString() {
    return source;
  }
}
