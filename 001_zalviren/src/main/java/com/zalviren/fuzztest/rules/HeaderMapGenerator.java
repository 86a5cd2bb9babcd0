/*
 * Supplies a String-to-String map of message headers for requests whose label contains "headers"
 * or "Headers". It emits builder code that constructs a HashMap and calls put once per configured
 * entry. The reflective handles for the constructor and put are resolved once in static fields and
 * reused by every build.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class HeaderMapGenerator extends CustomInputRule {

  /**
   * HashMap<String,String> type term, shared by the constructor handle and the put lookup below.
   */
  private static final ClassTypeTerm hashMapType =
      new ClassTypeTerm(HashMap.class, TypeTerms.stringType, TypeTerms.stringType);

  private static final ArgumentFlags hashMapConstructor =
      ArgumentFlags.of(
          ReflectionUtils2.getDeclaredConstructorOrThrow(HashMap.class, new Class<?>[0]),
          hashMapType,
          Collections.emptyList());

  /**
   * put is looked up with two Object parameters, because put(K,V) erases its type variables to
   * Object.
   */
  private static final ArgumentFlags putMethod =
      ArgumentFlags.lookup(
          hashMapType,
          "put",
          Arrays.asList(TypeTerms.objectType, TypeTerms.objectType),
          Collections.emptyList());

  private final Map<String, String> headers;

  public static List<HeaderMapGenerator> create(ClassLoaderProvider context) {
    // The pattern is anchored with a .* on each side, so "requestHeaders" matches, while "header"
    // (no trailing s) does not.
    String headersRegex = "^.*[Hh]eaders.*$";
    return Collections.singletonList(
        new HeaderMapGenerator(
            context,
            ContextPredicates.parameterNameMatches(Pattern.compile(headersRegex)),
            Collections.singletonMap("Delivered-To", "alice.liddell@example.org")));
  }

  private HeaderMapGenerator(
      ClassLoaderProvider context,
      Predicate<ValueRequest> predicate,
      Map<String, String> headers) {
    // The rule has no input folder and the display name "code".
    super(context, predicate, null, "code");
    this.headers = headers;
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    // Only a declared Map with exactly two type arguments, both String, qualifies. A raw Map, or a
    // HashMap-typed parameter, is rejected.
    return type.matchesClass(Map.class::equals)
        && type.isParameterized()
        && type.getTypeArguments().length == 2
        && Arrays.stream(type.getTypeArguments()).allMatch(TypeTerms.stringType::equals);
  }

  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    // The emitted block is a no-arg HashMap construction followed by one put per header, and the
    // block's value is the map step.
    TestTirBuilder tb = TestTirBuilder.create(context);
    ActStep mapStep = tb.construct(hashMapConstructor);
    // Keys and values are zipped by position, relying on keySet and values iterating the same map
    // in the same order.
    CollectionUtils.zip(
            headers.keySet().stream().<Step>map(tb::immediate).collect(Collectors.toList()),
            headers.values().stream().<Step>map(tb::immediate).collect(Collectors.toList()))
        .forEach(
            kv ->
                tb.invokeInstance(putMethod, mapStep, kv.first, kv.second));
    return tb.buildBlockResult(mapStep);
  }
}
