package com.zalviren.fuzztest.generators.mocks;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.ranking.CandidateRanker;

import java.util.List;
import java.util.stream.Collectors;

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
    // findAssignable answers the type and its supertypes that can be made: only the type stands for it
    return ranker.topNames(classInfo.findAssignable(type.getName(), packageName).stream()
        .filter(found -> found.name.equals(type.getName())).collect(Collectors.toSet()), top);
  }
}
