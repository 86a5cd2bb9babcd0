/*
 * Chooses the existing test after which a new test method should go, ordering tests by where their
 * targeted method is declared in the source class. finderFor returns a PositionFinder closure over
 * the qualified name. Each call lists that class's method names through lister and works out each
 * test's target with MethodNameMatcher. It defers to fallback whenever the class or a target
 * cannot be found.
 */
package com.zalviren.combiner.ordering;

import com.zalviren.combiner.rewrite.SourceMethodLister;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

public final class MethodPredecessorFinder implements MethodNameResolver<MethodDeclaration> {
  private SourceMethodLister lister;
  private PositionFinder<MethodDeclaration> fallback;

  @Override
  public final PositionFinder<MethodDeclaration> finderFor(final String methodQualifiedNameToImport) {
    return (context, candidates, nodePositions) -> {
      final List<String> methodNames;

      try {
        methodNames = this.lister.listMethodNames(methodQualifiedNameToImport);
      } catch (final NoSuchElementException notFound) {
        return fallback.findPredecessor(context, candidates, nodePositions);
      }

      final Optional<String> maybeMethodName;

      if (!(maybeMethodName = MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, context)).isPresent()) {
        return fallback.findPredecessor(context, candidates, nodePositions);
      }

      final int methodImportPosition;

      // Can be negative when the match is "<init>" from a constructor creation and the class
      // declares no constructor, since only declared ones are listed.
      if ((methodImportPosition = methodNames.indexOf(maybeMethodName.get())) < 0) {
        return fallback.findPredecessor(context, candidates, nodePositions);
      }

      // Names declared up to and including the target: for [a, b, c, d] and target c this is [a,
      // b, c], reversed below to [c, b, a] so nearer earlier methods are tried first. The sublist
      // is a view, so reversing it also reorders the front of methodNames. Later uses of
      // methodNames only test membership or get re-sorted.
      final List<String> remainingNames = methodNames.subList(0, methodImportPosition + 1);

      final List<MethodDeclaration> testMethodsInOrder = new ArrayList<>(candidates);
      Collections.reverse(testMethodsInOrder);
      Collections.reverse(remainingNames);

      final boolean noTestMatches =
        testMethodsInOrder.stream()
          .map((methodDecl) -> MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, methodDecl))
          .noneMatch(Optional::isPresent);

      if (noTestMatches) {
        return fallback.findPredecessor(context, testMethodsInOrder, nodePositions);
      }
      
      // For the first name in that order that any test targets, this takes the last such test in
      // candidate order, because testMethodsInOrder is reversed. Tests of methods declared after
      // the target are never chosen; if only those exist the result is empty.
      final Optional<MethodDeclaration> foundCursor =
        remainingNames.stream()
        .flatMap((name) -> testMethodsInOrder.stream()
          .filter((test) -> MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, test)
            .map(name::equals)
            .orElse(Boolean.FALSE)))
        .findFirst();

      if (!foundCursor.isPresent()) {
        return foundCursor;
      }

      final Optional<String> bestNameOfCursorCandidate =
        MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, foundCursor.get());
      final Optional<String> bestNameOfInsertedMethod =
        MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, context);

      // A cursor for an earlier method is returned as is, and so is any case where either target
      // is missing. Only a cursor aimed at the very same method is refined below.
      if (!bestNameOfCursorCandidate.isPresent() ||
          !bestNameOfInsertedMethod.isPresent() ||
          !bestNameOfCursorCandidate.get().equals(bestNameOfInsertedMethod.get())) {
        return foundCursor;
      }

      final List<MethodDeclaration> redundantTestDeclarations =
        methodNames.stream()
          .flatMap((name) -> testMethodsInOrder.stream()
            .filter((test) -> MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, test)
              .map(MethodNameMatcher.findMatchingCall(methodQualifiedNameToImport, methodNames, context).get()::equals)
              .orElse(Boolean.FALSE)))
          .distinct()
          .collect(Collectors.toList());

      redundantTestDeclarations.sort(ImportPositionFinder.comparator(nodePositions));

      final Optional<MethodDeclaration> newBestResult;

      if ((newBestResult = fallback.findPredecessor(context, redundantTestDeclarations, nodePositions))
          .isPresent()) {
        return newBestResult;
      }

      // If fallback places nothing among the same-target tests, the test just before the first of
      // them in candidates is used, or empty when that test comes first.
      final int bestRedundantTestIndex = candidates.indexOf(redundantTestDeclarations.get(0));
      final int predecessorIndex;

      if ((predecessorIndex = bestRedundantTestIndex - 1) >= 0 &&
          predecessorIndex < candidates.size()) {
        return Optional.of(candidates.get(predecessorIndex));
      }
      
      return Optional.empty();
    };
  }
}
