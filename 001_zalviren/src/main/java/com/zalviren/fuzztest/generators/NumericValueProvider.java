/*
 * Offers fixed numeric constants as candidate values, but only when the request's context has a
 * mut type with a numeric return and at least two parameters, all of them numeric. For short, int
 * and long, primitive or boxed, it passes a fixed value array to TerminalFactory.createCandidates
 * along with the limit and itself. Every other type gets an empty list.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.stubs.TerminalFactory;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public final class NumericValueProvider implements MemberProvider {

  private final int limit;

  /**
   * Both arguments are ignored; the limit is always 4.
   */
  public NumericValueProvider(ClassLoaderProvider context, int rank) {
    this.limit = 4;
  }

  @Override
  public final List<RankedMember> resolveMembers(
      final TypeDescriptor type, ValueRequest valueRequestContext) {
    // A null context or a non-qualifying signature returns an empty list before the requested type
    // is examined.
    if (valueRequestContext.getContext() == null
        || !hasOnlyNumericArgs(valueRequestContext.getContext().getMutType())) {
      return Collections.emptyList();
    }

    Class<?> clazz = TypeTerms.findClass(type);

    if (clazz == short.class || clazz == Short.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.shortType,
          new Short[] {(short) 7, (short) 1, (short) -1, Short.MAX_VALUE, Short.MIN_VALUE, (short) 0},
          limit,
          this);

    } else if (clazz == int.class || clazz == Integer.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.intType, new Integer[] {3, 1, -1, Integer.MIN_VALUE, 0}, limit, this);

    } else if (clazz == long.class || clazz == Long.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.longType,
          new Long[] {5l, 1l, -1l, Long.MAX_VALUE, Long.MIN_VALUE,  0l},
          limit,
          this);
    }

    return Collections.emptyList();
  }

  /**
   * Example: return type int with parameters (long, Integer) qualifies. A single numeric
   * parameter, or any parameter term that is not a ClassTypeTerm, does not qualify.
   */
  public static boolean hasOnlyNumericArgs(ArgumentFlags flags) {
    return flags.getReturnType() instanceof ClassTypeTerm
        && isNumericType((ClassTypeTerm) flags.getReturnType())
        && flags.getParameterTypes().length >= 2
        && Stream.of(flags.getParameterTypes()).allMatch(ClassTypeTerm.class::isInstance)
        && Stream.of(flags.getParameterTypes())
            .map(ClassTypeTerm.class::cast)
            .allMatch(NumericValueProvider::isNumericType);
  }

  private static final Collection<TypeDescriptor2> numericTypes =
      Arrays.asList(
          TypeTerms.booleanType,
          TypeTerms.shortType,
          TypeTerms.intType,
          TypeTerms.longType,
          TypeTerms.floatType,
          TypeTerms.doubleType);

  /**
   * Boolean counts as numeric through the fixed set. Other types qualify when their raw class is a
   * Number subtype, such as BigDecimal.
   */
  public static boolean isNumericType(ClassTypeTerm type) {
    return numericTypes.contains(type) || Number.class.isAssignableFrom(type.getRawClass());
  }
}
