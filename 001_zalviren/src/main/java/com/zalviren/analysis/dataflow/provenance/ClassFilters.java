package com.zalviren.analysis.dataflow.provenance;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import java.util.function.Predicate;

/** Filters of the classes a symbolic run follows. */
public final class ClassFilters {
  private ClassFilters() {}

  /** Keeps the classes that are not the JDK's own. */
  public static Predicate<ClassNode> isNotJavaClass() {
    return classNode -> !ReflectionUtils.isJdkClass(ClassNames.toDottedName(classNode.name));
  }
}
