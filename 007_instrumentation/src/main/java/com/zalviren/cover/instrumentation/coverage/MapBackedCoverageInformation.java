/*
 * Answers coverage queries from a map of method identifiers to covered bytecode ranges. The
 * constructor also builds a second map that groups those identifiers by class name, so the
 * class-level queries need no scan. merge folds several coverage sources into one map, combining
 * the ranges of any method seen more than once.
 */
package com.zalviren.cover.instrumentation.coverage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A simple {@link CoverageInformation} implementation backed entirely by a map of coverage
 * information.
 */
public class MapBackedCoverageInformation implements CoverageInformation {
  private final Map<AgentMethodIdentifier, CoveredBytecodeRanges> coverageData;
  private final Map<String, List<AgentMethodIdentifier>> methodsInClass;

  /**
   * Constructs coverage information from the given map.
   *
   * @param coverage The coverage map to take the information from.
   */
  public MapBackedCoverageInformation(Map<AgentMethodIdentifier, CoveredBytecodeRanges> coverage) {
    // The map is kept as given, not copied, while the class grouping is computed once below, so
    // the map must not change afterwards or the two views would disagree.
    coverageData = coverage;
    methodsInClass =
        coverage.keySet().stream().collect(Collectors.groupingBy(identifier -> identifier.className));
  }

  /** Constructs empty coverage information */
  public MapBackedCoverageInformation() {
    this(Collections.emptyMap());
  }

  /**
   * Merges coverage information from a list.
   *
   * @param coverageData List of coverage information instances.
   * @return The resulting coverage information instance.
   */
  public static CoverageInformation merge(List<CoverageInformation> coverageData) {
    Map<AgentMethodIdentifier, CoveredBytecodeRanges> coverage = new HashMap<>();
    for (CoverageInformation nextCoverage : coverageData) {
      for (String nextClassName : nextCoverage.getCoveredClasses()) {
        for (AgentMethodIdentifier nextMethod :
            nextCoverage.getCoveredMethodsInClass(nextClassName)) {
          // A method present in more than one source has its ranges combined by
          // CoveredBytecodeRanges.merge, which throws IllegalArgumentException if the maximum
          // indexes differ. An empty list yields empty coverage.
          coverage.merge(
              nextMethod,
              nextCoverage.getMethodCoverage(nextMethod),
              CoveredBytecodeRanges::merge);
        }
      }
    }
    return new MapBackedCoverageInformation(coverage);
  }

  @Override
  public CoveredBytecodeRanges getMethodCoverage(AgentMethodIdentifier method) {
    // Returns null for a method that has no entry.
    return coverageData.get(method);
  }

  @Override
  public Set<String> getCoveredClasses() {
    return methodsInClass.keySet();
  }

  @Override
  public Set<AgentMethodIdentifier> getCoveredMethodsInClass(String className) {
    // Builds a new set on each call; an unknown class gives an empty set.
    return methodsInClass.getOrDefault(className, Collections.emptyList()).stream()
        .collect(Collectors.toSet());
  }

  @Override
  public int hashCode() {
    return Objects.hash(coverageData, methodsInClass);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MapBackedCoverageInformation)) {
      return false;
    }
    MapBackedCoverageInformation coverage = (MapBackedCoverageInformation) other;
    return coverageData.equals(coverage.coverageData)
        && methodsInClass.equals(coverage.methodsInClass);
  }

  @Override
  public String toString() {
    int totalCovered = 0;
    int totalBytecodes = 0;
    StringBuilder builder = new StringBuilder();
    // Each method adds its distinct covered indexes and its bytecode count. For example, 3 of 5
    // plus 10 of 10 gives "Total: 13 of 15". The signature is padded or cut to 90 characters.
    for (AgentMethodIdentifier identifier : coverageData.keySet()) {
      CoveredBytecodeRanges ranges = coverageData.get(identifier);
      totalCovered += ranges.indexes().size();
      totalBytecodes += ranges.getMaximumBytecodeIndex() + 1;
      builder.append(
          String.format("%-90.90s : %s%n", identifier.toJbmcSignature(), ranges));
    }
    builder.append(
        String.format("Total: %d of %d bytecodes covered%n", totalCovered, totalBytecodes));
    return builder.toString();
  }
}
