/*
 * Supplies a String array holding one mail address for requests whose label names a recipient
 * header. The create factory builds one rule per header kind. Each rule emits an array literal of
 * its configured addresses.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class RecipientHeaderGenerator extends CustomInputRule {

  /**
   * Addresses for the emitted array, in the order they are given.
   */
  private final String[] addresses;

  public static List<RecipientHeaderGenerator> create(ClassLoaderProvider context) {
    // The patterns are anchored. "from" and "From" match, "to", "cc" and their case variants match
    // only as whole labels, and any label containing "bcc" in any case matches, such as
    // "replyBcc".
    String from = "^[Ff]rom$";
    String to = "^[Tt][Oo]$";
    String cc = "^[Cc][Cc]$";
    String bcc = "^.*[Bb][Cc][Cc].*$";
    // No label satisfies two of these patterns, so at most one of the four rules matches a given
    // parameter name.
    return Arrays.asList(
        new RecipientHeaderGenerator(
            context,
            ContextPredicates.parameterNameMatches(Pattern.compile(from)),
            "jane.doe@example.org"),
        new RecipientHeaderGenerator(
            context,
            ContextPredicates.parameterNameMatches(Pattern.compile(to)),
            "alice.liddell@example.org"),
        new RecipientHeaderGenerator(
            context, ContextPredicates.parameterNameMatches(Pattern.compile(cc)),
            "ada.lovelace@example.org"),
        new RecipientHeaderGenerator(
            context,
            ContextPredicates.parameterNameMatches(Pattern.compile(bcc)),
            "mary.somerville@example.org"));
  }

  private RecipientHeaderGenerator(
      ClassLoaderProvider context, Predicate<ValueRequest> predicate, String... addresses) {
    // The rule has no input folder and the display name "code".
    super(context, predicate, null, "code");
    this.addresses = addresses;
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    // Only a declared String[] qualifies; a single String or a List<String> is rejected.
    return type.matchesClass(String[].class::equals);
  }

  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    TestTirBuilder tb = TestTirBuilder.create(context);
    // Each address becomes a String immediate step, so one configured address yields a one-element
    // array.
    ArrayLiteral arrayLiteral =
        tb.newArrayLiteral(TypeTerms.stringType, Stream.of(addresses).<Step>map(tb::immediate).collect(Collectors.toList()));
    return tb.buildBlockResult(arrayLiteral);
  }
}
