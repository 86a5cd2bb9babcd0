package com.zalviren.cover.refactoring.api;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.refactoring.model.Refactoring;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A refactoring tool.
 */
public interface RefactoringTool {
  /**
   * Computes the refactorings that can be made to resolve a given list of messages.
   *
   * @param messages The list of messages
   * @return The list of refactorings to make
   */
  List<Refactoring> createRefactorings(List<BaseMessage> messages);

  /**
   * Applies some refactorings.
   *
   * @param refactorings Refactorings to apply
   * @return a list of modified files
   */
  List<String> applyRefactorings(@Nullable List<Refactoring> refactorings);

  /** Refreshes the project state. */
  void refresh();
}
