/*
 * Maps a test method to the name of a call inside it that its own name mentions, and separately
 * splits a LocalDateTime value into two follow-up generation tasks. findMatchingCall keeps calls
 * whose identifier occurs, ignoring case, in the declaration's name and that appear in the
 * caller's valid names, and returns the longest. If none qualifies, it may answer "<init>".
 * generateTests shares no state with it.
 */
package com.zalviren.combiner.ordering;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.ObjectVisitInfo;
import com.zalviren.ast.matching.NodeFinder;
import com.zalviren.ast.matching.NodeMatcher;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class MethodNameMatcher implements AssertionStrategy {
  public static Optional<String> findMatchingCall(final String requiredMethodQualifiedName,
                                                  final Collection<String> validMethodNames,
                                                  final MethodDeclaration node) {
    final List<MethodInvocation> methodCalls = NodeFinder.findAll(node, NodeMatcher.ofType(MethodInvocation.class));
    // Lower-cased so that testGetValue (testgetvalue) contains the call getValue (getvalue); the
    // valid-name check below still compares the call's original spelling.
    final String illegalMethodName = node.getName().getIdentifier().toLowerCase();

    // The longest surviving identifier wins: if testGetValue calls both get and getValue and both
    // are valid, getValue (8 characters) beats get (3).
    final Optional<String> mostCommonCallMatchingName =
      methodCalls.stream()
      .filter((call) -> illegalMethodName.contains(call.getName().getIdentifier().toLowerCase()))
      .map(MethodInvocation::getName)
      .map(SimpleName::getIdentifier)
      .filter(validMethodNames::contains)
      .max(Comparator.comparing(String::length));

    if (mostCommonCallMatchingName.isPresent()) {
      return mostCommonCallMatchingName;
    }

    // Reached only when no named call matched: the declaration must create an object of the
    // required type and also contain "constructor" in its lower-cased name.
    if (NodeFinder.findAll(node, NodeMatcher.ofType(ClassInstanceCreation.class)).stream()
        .anyMatch((constructorCall) -> {
          final Type creationTarget = constructorCall.getType();
          // For a.b.Foo the base name is Foo, so a creation written as new Foo() or new a.b.Foo()
          // matches, since Type.toString gives the type as written.
          final String[] qualifiedNameParts = requiredMethodQualifiedName.split("\\.");
          final String baseName = qualifiedNameParts[qualifiedNameParts.length - 1];
          final String typeName = creationTarget.toString();
          return typeName.equals(baseName) || typeName.endsWith("." + baseName);
        }) &&
        illegalMethodName.contains("constructor")) {
      return Optional.of("<init>");
    }

    return Optional.empty();
  }

  @Override
  public GenerationDecision generateTests(ClassLoaderProvider loader, GenerationTask info) {
    if (info.getObject() == null || !(info.getObject() instanceof LocalDateTime)) {
      return GenerationDecision.reject();
    }

    final LocalDateTime localDate = (LocalDateTime) info.getObject();
    final TestTirBuilder t = TestTirBuilder.create(loader);

    // The date and the time parts are explored separately as new tasks
    final Step actualLocalDate = t.invokeInstance(Bound.of(LocalDateTime.class).toTypeTerm(), "toLocalDate", "()Ljava/time/LocalDate;", info.getVariable());
    final Step actualLocaltime = t.invokeInstance(Bound.of(LocalDateTime.class).toTypeTerm(), "toLocalTime", "()Ljava/time/LocalTime;", info.getVariable());

    // Each copy pairs the value computed now with the step that recomputes it in the test, and
    // records data element 0 of the original object; the time part uses index 1, which keeps the
    // two accesses apart.
    final GenerationTask copy1 =
      info.copy()
      .withTarget(localDate.toLocalDate(), actualLocalDate.getType(), actualLocalDate)
      .addAccess(ObjectVisitInfo.ofDataElement(info.getObject(), 0));

    final GenerationTask copy2 =
      info.copy()
      .withTarget(localDate.toLocalTime(), actualLocaltime.getType(), actualLocaltime)
      .addAccess(ObjectVisitInfo.ofDataElement(info.getObject(), 1));

    // The block holds the two invocations the follow-up tasks refer to; no assertion is made at
    // this level.
    return GenerationDecision.acceptWithExplorations(t.buildBlock(), Arrays.asList(copy1, copy2));
  }
}
