package com.zalviren.fuzztest.generators.mocks;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.ranking.CandidateRanker;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Finds the classes of the index that can stand for a type, best first. */
public class ClassNameFinder {

  private final ClassInfoIndex classInfo;
  private final CandidateRanker ranker;
  private final String packageName;

  public ClassNameFinder(ClassInfoIndex classInfo, CandidateRanker ranker, String packageName) {
    this.classInfo = classInfo;
    this.ranker = ranker;
    this.packageName = packageName;
  }

  /** The names of at most {@code top} classes assignable to the type and reachable from the package. */
  public List<String> findClassNames(Class<?> type, int top) {
    // the type and the index's classes that extend or implement it, each kept where it can be made
    // from the package (findAssignable answers a class with its supertypes that can be made)
    return ranker.topNames(Stream.concat(Stream.of(type.getName()),
            classInfo.subclassesOf(type.getName()).stream())
        .flatMap(name -> classInfo.findAssignable(name, packageName).stream()
            .filter(found -> found.name.equals(name)))
        .collect(Collectors.toSet()), top);
  }
}
