/*
 * Holds basic-block coverage keyed by method and groups the method keys by class name. It prints
 * one line per method plus a total of covered bytecodes against all bytecodes.
 */
package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.commons.reflect.MemberKey;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

// coverage of basic blocks per method, with the methods grouped by class
public final class CoverageReport {
  private final Map<MemberKey, BasicBlock> blocksByMethod;
  private final Map<String, List<MemberKey>> methodsByClass;

  private CoverageReport(Map<MemberKey, BasicBlock> blocksByMethod) {
    this.blocksByMethod = blocksByMethod;
    // Derived from the keys alone, so it changes only when blocksByMethod has different keys.
    methodsByClass =
        blocksByMethod.keySet().stream().collect(Collectors.groupingBy(k -> k.className));
  }

  public CoverageReport() {
    // An empty report prints only "Total: 0 of 0 bytecodes covered".
    this(Collections.emptyMap());
  }

  @Override
  public final int hashCode() {
    return Objects.hash(blocksByMethod, methodsByClass);
  }

  @Override
  public final boolean equals(Object obj) {
    // A null argument fails the instanceof check and yields false.
    if (!(obj instanceof CoverageReport)) {
      return false;
    }
    CoverageReport rhs = (CoverageReport) obj;
    return blocksByMethod.equals(rhs.blocksByMethod) && methodsByClass.equals(rhs.methodsByClass);
  }

  @Override
  public final String toString() {
    int hit = 0, total = 0;
    StringBuilder result = new StringBuilder();
    for (MemberKey coverageKey : blocksByMethod.keySet()) {
      BasicBlock bb = blocksByMethod.get(coverageKey);
      // A block with indices {0, 1, 2} and endIndex 9 adds 3 to hit and 10 to total.
      hit += bb.getIndices().size();
      total += bb.getEndIndex() + 1;
      // %-90.90s pads a short method name to 90 characters and cuts a longer one at 90, keeping
      // the columns aligned.
      result.append(String.format(
          "%-90.90s : %s%n", coverageKey.className + "."
              + coverageKey.methodName + ":" + coverageKey.methodDesc,
          bb));
    }
    result.append(String.format("Total: %d of %d bytecodes covered%n", hit, total));
    return result.toString();
  }
}
