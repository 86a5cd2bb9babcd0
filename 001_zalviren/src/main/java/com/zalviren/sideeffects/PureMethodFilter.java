package com.zalviren.sideeffects;

import com.zalviren.classinfo.ClassRepository;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

/**
 * Flags the methods of one class that the compiler made (lambda bodies, bridges, accessors): the
 * index lists them as the class's synthetic methods (ClassInfoIndex.syntheticMethodsOf).
 */
public final class PureMethodFilter {

  public PureMethodFilter(
      String className,
      ClassNode classNode,
      MethodSpecification methodSpecification,
      ClassRepository classRepository) {}

  public boolean isSynthetic(MethodNode method) {
    return (method.access & Opcodes.ACC_SYNTHETIC) != 0;
  }
}
