/*
 * Produces candidate values for a requested type by reading non-private static fields of a source
 * class. The class is the request's source if set, otherwise the class under test from the request
 * context, otherwise none. Fields whose declared type equals the requested type each become a
 * RankedMember. That member wraps a block that reads the field, ranked baseRank minus its
 * position.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class StaticFieldProvider implements MemberProvider {

  private final int baseRank;
  private final ClassLoaderProvider context;

  public StaticFieldProvider(final ClassLoaderProvider context, int baseRank) {
    this.context = context;
    // fixed base rank; the argument is not used
    this.baseRank = 15;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {

    List<RankedMember> terminals = new ArrayList<>();
    try {
      terminals.addAll(findStaticFields(type, request));
    } catch (TypeException e) {
      // a type error leaves no candidates
    }

    return terminals;
  }

  private List<RankedMember> findStaticFields(TypeDescriptor2 type, ValueRequest request)
      throws TypeException {

    // Precedence: an explicit source wins; a null context or an absent class under test leaves no
    // class and so no candidates.
    final Optional<ClassName> className =
        request.getSource() != null
            ? Optional.of(request.getSource())
            : (request.getContext() == null
                    || !request.getContext().getClassInfo().getClassUnderTest().isPresent())
                ? Optional.empty()
                : Optional.of(request.getContext().getClassInfo().getClassUnderTest().get());

    if (!className.isPresent()) {
      return Collections.emptyList();
    }

    List<RankedMember> terminals = new ArrayList<>();
    final Class<?> javaClass = context.loadClass(className.get().getBinaryClassName());
    ClassTypeTerm typeClass = (ClassTypeTerm) TypeDescriptor2.of(javaClass);
    List<Field> staticFields =
        ReflectionUtils.getDeclaredFieldsSorted(javaClass).stream()
            .filter(
                f -> Modifier.isStatic(f.getModifiers()) && !Modifier.isPrivate(f.getModifiers()))
            .filter(
                f -> {
                  try {
                    // A field whose type cannot be converted is skipped instead of aborting the
                    // search.
                    return TypeDescriptor2.fromType((Type) f.getType()).equals(type);
                  } catch (TypeException e) {
                    return false;
                  }
                })
            .collect(Collectors.toList());

    // Rank falls with position among matching fields: three fields get 15, 14 and 13, and a
    // seventeenth would get -1.
    for (int rank = 0; rank < staticFields.size(); rank++) {
      final Field field = staticFields.get(rank);
      // These checks run only when assertions are enabled.
      assert ReflectionUtils.getDeclaredFieldsSorted(typeClass.getRawClass()).contains(field)
          : String.format("The field %s should be declared in class %s", field.getName(),
              typeClass.getRawClass().getName());
      assert Modifier.isStatic(field.getModifiers())
          : String.format("The field %s should be static", field.getName());

      // Each field gets its own builder, so the blocks share no builder state.
      TestTirBuilder builder = TestTirBuilder.create(context);
      terminals.add(
          new RankedMember(builder.buildBlockResult(builder.staticFieldGet(typeClass, field.getName(), true)),
              baseRank-rank, this));
    }

    return terminals;
  }
}
