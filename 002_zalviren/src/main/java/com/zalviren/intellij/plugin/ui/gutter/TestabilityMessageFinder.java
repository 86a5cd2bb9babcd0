package com.zalviren.intellij.plugin.ui.gutter;

import com.zalviren.cover.message.testability.TestabilityMessage;
import com.intellij.psi.PsiElement;

import java.util.Optional;

/**
 * Find a possible testability message about a portion of source code represented by a certain
 * {@link com.intellij.psi.PsiElement}
 */
interface TestabilityMessageFinder {

  /**
   * @param element {@link com.intellij.psi.PsiElement element} of source code for which there must
   *     be calculated optionally a Diffblue Cover testability message
   * @return a potential testability message for the given source code element
   */
  Optional<TestabilityMessage> findMessage(final PsiElement element);
}
