/*
 * Gathers literal constants and static field references as candidate values. generate emits each
 * constant as an ObjectNode. ASM Type constants are first loaded as Class objects through the
 * given class loader, and are silently skipped if loading fails. Each field reference then becomes
 * a ReflectMemberNode, after all constants. The parent constraints argument is not used.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.tree.visitor.ObjectNode;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tree.visitor.ReflectMemberNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class ConstantConstraints implements ConstraintSource {

  /**
   * Duplicates are dropped while first-insertion order is kept. null is allowed and is how
   * ConstraintSet records a null candidate.
   */
  private final Set<Object> constants = new LinkedHashSet<>();

  private final Set<FieldReference> constantFields = new LinkedHashSet<>();

  public final void addConstantField(FieldReference constantField) {
    constantFields.add(constantField);
  }

  public final void addConstant(@Nullable Object constant) {
    constants.add(constant);
  }

  @Override
  public final List<Node2> generate(Budget budget,
      ClassLoader classLoader, @Nullable InstanceConstraints parentConstraints) {
    List<Node2> result = new ArrayList<>();
    for (Object constant : constants) {
      // null is not a Type, so a recorded null becomes an ObjectNode holding null.
      if (!(constant instanceof Type)) {
        result.add(new ObjectNode(constant));
      } else {
        try {
          // getClassName gives the dotted binary name, e.g. "java.lang.String", which loadClass
          // accepts.
          Class<?> type = classLoader.loadClass(((Type) constant).getClassName());
          result.add(new ObjectNode(type));
          // CHECKSTYLE:OFF
        } catch (ClassNotFoundException | LinkageError | TypeNotPresentException ignored) {
          // ignored
          // CHECKSTYLE:ON
        }
      }
    }
    // Field nodes always follow the constant nodes in the result.
    constantFields.forEach(f -> result.add(new ReflectMemberNode(f)));
    return result;
  }

  @Override
  public final List<String> describe() {
    // Constants are listed before fields, matching generation order.
    return Stream.concat(
        constants.stream().map(c -> "Constant " + c),
        constantFields.stream().map(f -> "Constant field " + f)
    ).collect(Collectors.toList());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConstantConstraints that = (ConstantConstraints) o;
    return Objects.equals(constants, that.constants)
        && Objects.equals(constantFields, that.constantFields);
  }

  @Override
  public int hashCode() {
    // Hashing only the constants stays consistent with equals, because equal objects always have
    // equal constant sets.
    return Objects.hash(constants);
  }
}
