/*
 * Ranks candidate types so that the cheapest to construct come first. topNames drops JDK types
 * unless every candidate is one, then sorts with a comparator: public types first, then lower
 * constructor cost, then name. It keeps the first top names. A type's cost is the cheapest of its
 * callable constructors, and each constructor costs the sum of typeWeight over its argument types.
 */
package com.zalviren.fuzztest.ranking;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.classinfo.MethodInformation;
import com.zalviren.engine.TypeInfo;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Class to rank candidate classes. */
public class CandidateRanker {

  static {
    LogSupport.getLogger(CandidateRanker.class);
  }

  /** Predicate matching JDK candidates. */
  private static final Predicate<TypeInfo> filterPredicate =
      candidate -> ClassNames.isJdkClassName(candidate.name);

  /**
   * Object types that typeWeight charges 10 instead of 1000, so constructors taking them rank as
   * cheap.
   */
  private static Set<String> simpleTypeNames;

  static {
    simpleTypeNames = new LinkedHashSet<>();
    simpleTypeNames.add("java.lang.String");
    simpleTypeNames.add("java.io.InputStream");
  }

  /** Comparator used to order candidates: public first, then cheapest constructor, then name. */
  private static Comparator<TypeInfo> candidateComparator =
      new Comparator<>() {
        @Override
        public int compare(final TypeInfo candidate1, final TypeInfo candidate2) {
          // A public candidate sorts before a non-public one whatever its constructor cost.
          if (Modifier.isPublic(candidate1.info.modifiers) != Modifier.isPublic(candidate2.info.modifiers)) {
            return Modifier.isPublic(candidate1.info.modifiers) ? -1 : 1;
          }

          final int cost1 = minConstructorWeight(candidate1.info.methods);
          final int cost2 = minConstructorWeight(candidate2.info.methods);

          // Equal costs fall back to name order, so the sort is deterministic. This includes two
          // types with no callable constructor, where both costs are Integer.MAX_VALUE.
          if (cost1 == cost2) {
            return candidate1.name.compareTo(candidate2.name);
          }

          return Integer.compare(cost1, cost2);
        }
      };

  /**
   * Examples: String[][] weighs 2 dimensions + 10 = 12, int weighs 1, and any object type outside
   * simpleTypeNames weighs 1000.
   */
  private static int typeWeight(final Type type) {
    if (type.getSort() == Type.ARRAY) {
      return type.getDimensions() + typeWeight(type.getElementType());
    }
    if (type.getSort() != Type.OBJECT) {
      return 1;
    }
    final String fullname = type.getClassName();

    if (simpleTypeNames.contains(fullname)) {
      return 10;
    }

    return 1000;
  }

  /**
   * Rank a list of candidates and return the top N names.
   *
   * @param methods Providing methods variable
   * @param top Output sizes
   * @return top names
   */
  public static List<String> topNames(final Collection<TypeInfo> methods, final int top) {
    Stream<TypeInfo> stream = methods.stream();

    // If all candidates are JDK types, nothing is filtered out, so a JDK-only input still yields
    // names. An empty collection also passes allMatch.
    if (!methods.stream().allMatch(filterPredicate)) {
      stream = stream.filter(filterPredicate.negate());
    }

    return stream
        .sorted(candidateComparator)
        .limit(top)
        .map(m -> m.name)
        .collect(Collectors.toList());
  }

  /**
   * Returns Integer.MAX_VALUE when there is no callable constructor. Non-constructor entries also
   * cost MAX_VALUE, so they never lower the minimum. Example: a constructor taking (String, int)
   * costs 10 + 1 = 11.
   */
  private static int minConstructorWeight(final Map<NameAndDescriptor, MethodInformation> methods) {
    int best = Integer.MAX_VALUE;

    for (final Map.Entry<NameAndDescriptor, MethodInformation> entry : methods.entrySet()) {
      if (entry.getValue().testability.getCategory().equals(TestabilityMessage.Category.NOT_CALLABLE)) {
        continue;
      }

      final NameAndDescriptor key = entry.getKey();
      int cost = Integer.MAX_VALUE;

      if (key.name.equals("<init>")) {
        cost = 0;
        for (final Type type : Type.getArgumentTypes(key.descriptor)) {
          cost += typeWeight(type);
        }
      }

      best = Integer.min(cost, best);
    }

    return best;
  }
}
