package com.zalviren.intellij.plugin.refactor.dependency;

import com.intellij.buildsystem.model.unified.UnifiedDependency;

import java.lang.module.ModuleDescriptor.Version;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Helper Utility class that parses and compares different dependencies.
 */
public class DependencyMatcher {

  /**
   * Selects the rule in compareVersions.
   */
  enum Operator {
    EQUALS,
    LESS_THAN,
    LESS_THAN_EQUALS
  }

  /**
   * Finds whether one UnifiedDependency is less than the other.
   * The second dependency is assumed to be newer or updated.
   *
   * @param unifiedDependency UnifiedDependency object of a declared dependency.
   * @param newUnifiedDependency UnifiedDependency object of the new dependency to be added.
   * @return Whether both have the same coordinates and the first has a lower version.
   */
  static boolean isLessThan(UnifiedDependency unifiedDependency,
      
      UnifiedDependency newUnifiedDependency) {
    // Different group or artifact makes the result false whatever the versions are.
    if (!hasSameCoordinates(unifiedDependency, newUnifiedDependency)
            || !compareVersions(unifiedDependency, Operator.LESS_THAN, newUnifiedDependency)) {
      return false;
    }
    
    return true;
  }

  /**
   * Finds whether one UnifiedDependency is less or equal than the other.
   * The second dependency is assumed to be newer or updated.
   *
   * @param unifiedDependency UnifiedDependency object of a declared dependency.
   * @param newUnifiedDependency UnifiedDependency object of the new dependency to be added.
   * @return Whether both have the same coordinates and the first has a lower or equal version.
   */

  static boolean isLessThanOrEqual(UnifiedDependency unifiedDependency,
                                   UnifiedDependency newUnifiedDependency) {
    if (!hasSameCoordinates(unifiedDependency, newUnifiedDependency)
            || !compareVersions(unifiedDependency, Operator.LESS_THAN_EQUALS, newUnifiedDependency)) {
      return false;
    }

    return true;
  }


  /**
   * Only group and artifact are compared and the version is ignored. Two null ids count as equal.
   */
  static boolean hasSameCoordinates(UnifiedDependency first,
                                    UnifiedDependency second) {
    if (!Objects.equals(first.getCoordinates().getArtifactId(),
            second.getCoordinates().getArtifactId())
            || !Objects.equals(first.getCoordinates().getGroupId(),
            second.getCoordinates().getGroupId())) {
      return false;
    }

    return true;
  }

  static boolean isSameVersion(UnifiedDependency first, UnifiedDependency second) {
    if (!hasSameCoordinates(first, second) || !compareVersions(first, Operator.EQUALS, second)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Versions use ModuleDescriptor.Version ordering, which compares numeric parts as numbers, so
   * 1.2 is below 1.10.
   */
  private static boolean compareVersions(UnifiedDependency before, Operator operator,
                                         UnifiedDependency after) {
    try {
      // A null or unparseable version on either side makes every operator false. Such a dependency
      // is then neither equal to, nor below, any other.
      Version beforeVersion = Version.parse(before.getCoordinates().getVersion()),
              afterVersion = Version.parse(after.getCoordinates().getVersion());
      BiPredicate<Version, Version> rule;
      if (operator == Operator.EQUALS) {
        rule = (left, right) -> {
          if (left.compareTo(right) == 0) {
            return true;
          }
          return false;
        };
      } else if (operator == Operator.LESS_THAN) {
        rule = (left, right) -> {
          if (left.compareTo(right) < 0) {
            return true;
          }
          return false;
        };
      } else {
        // The exception thrown here is caught below, so an unknown operator also yields false.
        if (operator != Operator.LESS_THAN_EQUALS) {
          throw new IllegalArgumentException("Unknown operator for comparison");
        }
        rule = (left, right) -> {
          if (left.compareTo(right) <= 0) {
            return true;
          }
          return false;
        };
      }
      return rule.test(beforeVersion, afterVersion);
    } catch (IllegalArgumentException | NullPointerException e) {
      return false;
    }

  }

}
