/*
 * Supplies the built-in list of input-generation rules, built once on first use from the
 * class-loader context inherited from RuleSourceBase.
 */
package com.zalviren.fuzztest.rules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.zalviren.tir.types.loading.ClassLoaderProvider;

public final class DefaultGenerators extends RuleSourceBase {

  /**
   * Cache filled by getGenerators; emptiness marks that it has not been built yet.
   */
  private List<CustomInputRule> generators = new ArrayList<>();

  public DefaultGenerators(Path tirDir, ClassLoaderProvider context) {
    super(tirDir, context);
  }

  public final List<CustomInputRule> getGenerators() {
    // The three fixed rules are always added, so after the first call the list is non-empty and is
    // never rebuilt.
    if (generators.isEmpty()) {
      // Order: four recipient-header rules, one header-map rule, then the three fixed rules, eight
      // in all. Stream.of over the lists followed by flatMap flattens them into one list.
      generators.addAll(
          Stream.of(
                  RecipientHeaderGenerator.create(context),
                  HeaderMapGenerator.create(context),
                  Arrays.asList(
                      new JavaTimeRules(context),
                      new JavaTimeGenerator(context),
                      new PrincipalGenerator(context)))
              .flatMap(Collection::stream)
              .collect(Collectors.toList()));
    }
    // Returns the cached list itself, so callers share and can alter the same instance.
    return generators;
  }
}
