package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Set;

/** The mockability rule applies to all classes matching the excluded or included prefixes. */
public final class PackagePrefixRule implements MockabilityRule {
  private final Set<String> excludedPrefixes;
  private final Set<String> includedPrefixes;

  /**
   * Creates a {@link PackagePrefixRule} from a specific list of excluded and included
   * prefixes. Prefixes are a string of dot-separated and dollar-separated chunks, typically
   * indicating packages and subclasses respectively, such as <code>java.util</code> and
   * <code>java.util.AbstractMap$SimpleImmutableEntry</code>.
   */
  public PackagePrefixRule(Set<String> excludedPrefixes, Set<String> includedPrefixes) {
    // The sets are kept as given, not copied.
    this.excludedPrefixes = excludedPrefixes;
    this.includedPrefixes = includedPrefixes;
  }

  @Override
  public final Decision decide(TypeDescriptor2 type) {
    // The trailing dot lets a prefix ending in a dot also match the exact class name.
    String prefixWithOptionalSubclasses = TypeTerms.getClassName(type) + ".";
    // Example: "java.util.List" becomes "java.util.List.", which matches the prefixes "java.util",
    // "java.util." and "java.util.List". Exclusion wins when a name matches both sets, and with
    // both sets empty the rule always answers MAYBE.
    if (excludedPrefixes.stream().anyMatch(prefixWithOptionalSubclasses::startsWith)) {
      return Decision.NO;
    }
    if (includedPrefixes.stream().anyMatch(prefixWithOptionalSubclasses::startsWith)) {
      return Decision.YES;
    }
    return Decision.MAYBE;
  }
}
