/*
 * Builds prompt text from the source of classes that the class under test references.
 * ReferenceFinder collects the referenced members, which are grouped by their outermost class.
 * ReferencedClassCompleter renders each group, and the rendered groups are joined by newlines into
 * one string fixed at construction.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.assertion.generator.core.TextFragments;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.remote_ai.client.prompt.ReferenceFinder;
import com.zalviren.cover.remote_ai.client.prompt.ReferencedClassCompleter;
import com.zalviren.cover.remote_ai.client.prompt.SourceFinder;
import com.zalviren.matching.MemberMatcher;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class RelatedClassesContext implements TextFragments.Fragment {

  public RelatedClassesContext(
      ClassUnderTest classUnderTest, MemberMatcher blacklist, SourceFinder sourceFinder) {

    ReferenceFinder referenceFinder  =
            new ReferenceFinder(blacklist,
                    ClassName.of(classUnderTest.getClassName()));
    Set<Member> referenceSet = referenceFinder.findReferences();

    // Grouping by outermost class puts members of nested classes under their top-level class, so
    // each top-level class is rendered once.
    Map<ClassName, Set<Member>> outerClazz =
            CollectionUtils.groupBy( member -> ClassName.of(member.getClassName()).getOutermostClassName(),
                    referenceSet);


    ReferencedClassCompleter completer = new ReferencedClassCompleter(blacklist,
            sourceFinder);
    // Groups whose outermost binary name equals the class under test's name are dropped, because
    // SourceCodePrompt adds that source to the same prompt. With no remaining groups the context
    // is an empty string.
    context = outerClazz.entrySet().stream()
            .filter( e -> !e.getKey().getBinaryClassName().equals(classUnderTest.getClassName()) )
            .map( entries ->  completer.complete(entries.getKey(), entries.getValue())).collect(Collectors.joining("\n"));
  }

  private final String context;

  @Override
  public String toString() {
    return context;
  }
}
