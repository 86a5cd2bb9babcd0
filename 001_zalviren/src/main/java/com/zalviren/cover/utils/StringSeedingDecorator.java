package com.zalviren.cover.utils;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A {@link MemberProvider} decorator that suggests additional concatenated strings (the engine's
 * copy of part 002's decorator of the same name, over the engine's member model).
 */
public class StringSeedingDecorator implements MemberProvider {

  /**
   * The maximum number of combination strings that this decorator will provide to a single sink.
   */
  private final int maxCombinations;

  /** The rank given to the suggested combinations */
  private final int sentinel;

  /** The decorated {@link MemberProvider} */
  private final MemberProvider delegate;

  /**
   * Constructs a new {@link StringSeedingDecorator}. The sentinel and the combination limit are
   * fixed; the corresponding arguments are ignored.
   *
   * @param delegate the {@link MemberProvider} to 'decorate'
   */
  public StringSeedingDecorator(MemberProvider delegate, int sentinel, int maxCombinations) {
    this.delegate = delegate;
    this.sentinel = -5;
    this.maxCombinations = 300; // Limit the amount of combinations. Only ever seed at most this many
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest context) {
    List<RankedMember> fs = this.delegate.resolveMembers(type, context);
    // Seeds only String requests whose member descriptor has a parameter list of exactly one
    // String. A null member counts as not sinked.
    boolean isSinked =
        TypeTerms.stringType.equals(type)
            && Optional.ofNullable(context.getOwner())
                .map(m -> m.getDescriptor().contains("(Ljava/lang/String;)"))
                .orElse(false);
    if (isSinked) {
      // Find all String literals sunk into this context
      Set<String> lits =
          fs.stream()
              .map(s -> s.member.getResult())
              .filter(expr -> expr instanceof ImmediateExpression)
              .map(expr -> ((ImmediateExpression) expr).getValue())
              .filter(value -> value instanceof String && !((String) value).isEmpty())
              .map(value -> (String) value)
              .collect(Collectors.toCollection(LinkedHashSet::new));

      // Return a new list of existing fs + additional concatenated combinations.
      List<RankedMember> newList = new ArrayList<>(fs);
      for (String combination : buildCombinations(lits)) {
        newList.add(new RankedMember(BlockResult.ofStep(
            new ImmediateExpression(TypeTerms.stringType, combination)), sentinel, this));
      }
      return newList;
    }
    return fs;
  }

  private List<String> buildCombinations(Set<String> lits) {
    // Pairs come first: n literals give n² pairs. Triples are added only while pairs number under
    // the limit. No literals gives no combinations.
    List<List<String>> combinations = new ArrayList<>(Sets.cartesianProduct(lits, lits));
    if (combinations.size() < maxCombinations) {
      combinations.addAll(Sets.cartesianProduct(lits, lits, lits));
    }
    if (maxCombinations < combinations.size()) {
      combinations = combinations.subList(0, maxCombinations);
    }
    List<String> newFs = new ArrayList<>();
    for (List<String> combo : combinations) {
      // Joined with no separator, e.g. ["ab", "c"] becomes "abc".
      newFs.add(String.join("", combo));
    }
    return newFs;
  }
}
