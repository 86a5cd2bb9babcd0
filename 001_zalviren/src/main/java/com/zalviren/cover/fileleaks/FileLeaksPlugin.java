/*
 * An instrumentation step that selects only classes owning a registered open, resource or close
 * method, and hands them to FileLeaksTransformer. Both static sets are built from the three
 * visitor maps, which forces the static tables of those visitors to be filled first.
 */
package com.zalviren.cover.fileleaks;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class FileLeaksPlugin implements InstrumentationStep {
  public static final InstrumentationStep INSTANCE = new FileLeaksPlugin();
  
  /**
   * Holds the distinct map values in close, open, resource order. LinkedHashMap ordering together
   * with distinct keeps each class at its first occurrence.
   */
  private static final List<Class<?>> instrumentedClasses = Arrays.asList(FileCloseVisitor.closeMethods, FileOpenVisitor.openMethods, FileResourceVisitor.resourceMethods).stream()
      .map(Map::values)
      .flatMap(Collection::stream)
      .distinct()
      .collect(Collectors.toList());

  
  private static final Set<String> instrumentedClassNames = Arrays.asList(FileCloseVisitor.closeMethods, FileOpenVisitor.openMethods, FileResourceVisitor.resourceMethods).stream()
          .map(Map::keySet)
          .flatMap(Collection::stream)
          .map(memberKey -> memberKey.className)
          .collect(CollectorUtils.toSet());
  
  @Override
  public final boolean shouldInstrument(
      final ClassLoader classLoader, final String internalName, final Class<?> classBeingRedefined) {
    // A class matches when some key's className equals the internal name the caller passes.
    return instrumentedClassNames.contains(internalName);
  }

  @Override
  public final ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader classLoader) {
    return new FileLeaksTransformer(classVisitor);
  }


  @Override
  public final List<Class<?>> getInstrumentedClasses() {
    return instrumentedClasses;
  }
}
