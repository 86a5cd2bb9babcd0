/*
 * Turns values recorded for a request's context into ranked candidate values for a concrete
 * requested type. resolveMembers fetches the recording from the ValueStore and selects the
 * recorded list that fits the raw class. String gets pattern examples plus strings; int, short,
 * byte, long and char share the integer recordings converted to each type; float and double each
 * use their own list. Each list goes through TerminalFactory.createCandidates with maxValues. A
 * null candidate may be appended afterwards, depending on visibility, primitiveness, a recorded
 * null test and persistence annotations.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.stubs.TerminalFactory;
import com.zalviren.fuzztest.emptiness.EmptinessScorer;
import com.zalviren.fuzztest.generation.patterns.PatternExamples;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Generator taking values recorded for the context of a request. Returns an empty list if no
 * values were recorded for that context or the requested type is not concrete.
 */
public class RecordedValueGenerator implements MemberProvider {

  private static final Logger log = LogSupport.getLogger(RecordedValueGenerator.class);

  /**
   * One scorer instance is shared by every createCandidates call made here.
   */
  private final EmptinessScorer helper = new EmptinessScorer();
  /**
   * Passed unchanged to every createCandidates call, including the one that offers null.
   */
  private final int maxValues;
  private final ValueStore valueStore;

  /**
   * Constructs a {@link RecordedValueGenerator}.
   *
   * @param valueStore store of recorded values
   */
  public RecordedValueGenerator(ValueStore valueStore, int maxValues) {
    this.valueStore = valueStore;
    this.maxValues = maxValues;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {
    Runtime.RecordedValues recordedValues;
    // A missing recording and a type with no raw class both end here with an empty list, so the
    // orElseThrow below is never reached with an empty Optional.
    if ((recordedValues = valueStore.getValues(request.getContext())) == null
        || !type.getOptionalRawClass().isPresent()) {
      return Collections.emptyList();
    }
    Class<?> rawClass = type.getOptionalRawClass()
            .orElseThrow(() -> new AssertionError("called find with non-concrete type"));
    List<RankedMember> rankedValues = new ArrayList<>();
    // Only one branch can match, since each compares class identity. Other classes, such as
    // boolean or any user type, get no recorded values but may still receive the null candidate
    // below.
    if (rawClass == String.class) {
      // Pattern examples come first, then recorded strings; distinct keeps the first occurrence. A
      // string that appears both as an example and as a recorded value therefore stays once, in
      // its pattern position. Null patterns are removed before example is called.
      List<Object> newValue =
          Stream.concat(
                  recordedValues.patternValues.stream()
                      .filter(Objects::nonNull)
                      .map(PatternExamples::example),
                  recordedValues.stringValues.stream())
              .distinct()
              .collect(Collectors.toList());
      rankedValues.addAll(
          TerminalFactory.createCandidates(type, newValue, this.maxValues, this, helper));
    } else if (rawClass == int.class || rawClass == Integer.class) {
      // Both int and Integer requests are built with TypeTerms.intType rather than the requested
      // type, unlike the String branch, which passes the type itself.
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.intType,
              recordedValues.intValues.stream().filter(Objects::nonNull).distinct()
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    } else if (rawClass == short.class || rawClass == Short.class) {
      // distinct runs before narrowing, so recorded 1 and 65537 both become short 1 and can appear
      // twice.
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.shortType,
              recordedValues.intValues.stream().filter(Objects::nonNull).distinct()
                  .map(Integer::shortValue)
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    } else if (rawClass == byte.class || rawClass == Byte.class) {
      // As with short, narrowing follows distinct; recorded 1 and 257 both become byte 1.
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.byteType,
              recordedValues.intValues.stream().filter(Objects::nonNull).distinct()
                  .map(Integer::byteValue)
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    } else if (rawClass == long.class || rawClass == Long.class) {
      // Widening int to long is exact, so the distinct values stay distinct.
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.longType,
              recordedValues.intValues.stream().filter(Objects::nonNull).distinct()
                  .map(Integer::longValue)
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    } else if (rawClass == char.class || rawClass == Character.class) {
      // Each int is cast to a char code unit; for example, 65 becomes 'A'.
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.charType,
              recordedValues.intValues.stream().filter(Objects::nonNull).distinct()
                  .map(input -> (char) input.intValue())
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    } else if (rawClass == float.class || rawClass == Float.class) {
      // Floats come only from the float recordings and doubles only from the double recordings;
      // the integer recordings are not widened into either.
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.floatType,
              recordedValues.floatValues.stream().filter(Objects::nonNull).distinct()
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    } else if (rawClass == double.class || rawClass == Double.class) {
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              TypeTerms.doubleType,
              recordedValues.doubleValues.stream().filter(Objects::nonNull).distinct()
                  .collect(Collectors.toList()),
              this.maxValues,
              this,
              helper));
    }

    // Null is offered only when all four checks pass: the request is not visible, the class can
    // hold null, a null test was recorded, and the persistence check below does not apply.
    if (!request.getVisible()
        && !rawClass.isPrimitive()
        && recordedValues.nullTestFound
        && !hasPersistenceAnnotation(rawClass, request)) {
      rankedValues.addAll(
          TerminalFactory.createCandidates(
              type, new Object[] {null}, this.maxValues, this, helper));
    }

    return rankedValues;
  }

  /**
   * True only when annotations are present, the type is assignable to Collection or Map, and some
   * annotation starts with the Entity or Table prefix. Because this is a prefix match, an
   * annotation string with arguments after the name also counts.
   */
  private static boolean hasPersistenceAnnotation(Class<?> returnType, ValueRequest request) {
    if (request.getAnnotations() == null) {
      return false;
    }
    if (!Collection.class.isAssignableFrom(returnType) && !Map.class.isAssignableFrom(returnType)) {
      return false;
    }
    for (String annotation : request.getAnnotations()) {
      if (annotation.startsWith("@javax.persistence.Entity")
          || annotation.startsWith("@javax.persistence.Table")) {
        return true;
      }
    }
    return false;
  }
}
