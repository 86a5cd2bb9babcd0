package com.zalviren.cover.utils;

import com.zalviren.cover.suggest.Suggestion;
import com.zalviren.cover.suggest.SuggestionContext;
import com.zalviren.cover.suggest.ValueProvider;
import com.zalviren.fuzztest.seeding.literals.SuggestionFactory;
import com.zalviren.tir.ir.StringLiteral;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.core.model.TypeInfo;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A {@link ValueProvider} decorator that suggests additional concatenated strings */
public class StringSeedingDecorator implements ValueProvider {

  /**
   * The maximum number of combination strings that this decorator will provide to a single sink.
   */
  private int maxCombinations;

  /** The sentinel value passed along with the suggested combinations */
  private int sentinel;

  /** The decorated {@link ValueProvider} */
  private ValueProvider delegate;

  public StringSeedingDecorator() {}

  private static Optional<Path> findExistingPath(List<String> tails, String pathList) {
    return Stream.of(pathList.split(File.pathSeparator))
        .map(Paths::get)
        .flatMap(p -> tails.stream().map(t -> p.resolve("dot" + t)))
        .filter(Files::exists)
        .findFirst();
  }

  private static Stream<String> splitPathList(String pathList) {
    return Stream.of(pathList.split(File.pathSeparator));
  }

  private static Path toPath(String fileOrDirectory) {
    return Paths.get(fileOrDirectory);
  }

  /**
   * Constructs a new {@link StringSeedingDecorator}. The sentinel and the combination limit are
   * fixed; the corresponding arguments are ignored.
   *
   * @param delegate the {@link ValueProvider} to 'decorate'
   */
  public StringSeedingDecorator(ValueProvider delegate, int sentinel, int maxCombinations) {
    this.delegate = delegate;
    this.sentinel = -5;
    this.maxCombinations = 300; // Limit the amount of combinations. Only ever seed at most this many
  }

  @Override
  public List<Suggestion> suggest(TypeInfo typeInfo, SuggestionContext context) {
    List<Suggestion> fs = this.delegate.suggest(typeInfo, context);
    // Seeds only String requests whose member descriptor has a parameter list of exactly one
    // String. A null member counts as not sinked.
    boolean isSinked =
        TypeInfoFactory.STRING.equals(typeInfo)
            && Optional.ofNullable(context.getMember())
                .map(m -> m.getDescriptor().contains("(Ljava/lang/String;)"))
                .orElse(false);
    if (isSinked) {
      // Find all String literals sunk into this context
      Set<String> lits =
          fs.stream()
              .map(s -> s.value.getExpression())
              .filter(expr -> expr instanceof StringLiteral)
              .map(expr -> (StringLiteral) expr)
              .filter(lit -> !lit.isNull() && !lit.getValue().toString().isEmpty())
              .map(lit -> lit.getValue().toString())
              .collect(Collectors.toCollection(LinkedHashSet::new));

      // Return a new list of existing fs + additional concatenated combinations.
      List<Object> combinations = buildCombinations(lits);
      // Copies so the delegate's list is left untouched and its suggestions stay ahead of the
      // combinations.
      List<Suggestion> newList = new ArrayList<>(fs);
      newList.addAll(SuggestionFactory.create(TypeInfoFactory.STRING, combinations, sentinel, this));
      return newList;
    }
    return fs;
  }

  private List<Object> buildCombinations(Set<String> lits) {
    // Pairs come first: n literals give n² pairs. Triples are added only while pairs number under
    // the limit. With 10 literals: 100 pairs plus 1000 triples, cut to 300, giving all pairs and
    // the first 200 triples. With 18 literals: 324 pairs, no triples, cut to 300. No literals
    // gives no combinations.
    List<List<String>> combinations = new ArrayList<>(Sets.cartesianProduct(lits, lits));
    if (combinations.size() < maxCombinations) {
      combinations.addAll(Sets.cartesianProduct(lits, lits, lits));
    }
    if (maxCombinations < combinations.size()) {
      combinations = combinations.subList(0, maxCombinations);
    }
    List<Object> newFs = new ArrayList<>();
    for (List<String> combo : combinations) {
      // Joined with no separator, e.g. ["ab", "c"] becomes "abc". A literal may pair with itself,
      // e.g. "aa".
      newFs.add(String.join("", combo));
    }
    return newFs;
  }
}
