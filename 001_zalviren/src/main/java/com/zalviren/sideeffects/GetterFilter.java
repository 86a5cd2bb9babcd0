package com.zalviren.sideeffects;

import com.zalviren.classinfo.ClassRepository;
import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Arrays;

/**
 * Decides whether a method of one class is an observer: its name starts with a getter prefix, it
 * takes no argument, returns a value, and the observer method specification does not exclude it.
 */
public final class GetterFilter {
  private final String className;
  private final MethodSpecification methodSpecification;

  public GetterFilter(
      String className,
      ClassNode classNode,
      MethodSpecification methodSpecification,
      ClassRepository classRepository) {
    this.className = className;
    this.methodSpecification = methodSpecification;
  }

  public boolean isGetter(MethodNode method) {
    return StringHelper.startsWithAny(Arrays.asList("get", "is", "has"), method.name)
        && Type.getArgumentTypes(method.desc).length == 0
        && !Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
        && methodSpecification.test(
                MethodSignature.of(ClassNames.toDottedName(className), method.name, method.desc))
            != Decision.NO;
  }
}
