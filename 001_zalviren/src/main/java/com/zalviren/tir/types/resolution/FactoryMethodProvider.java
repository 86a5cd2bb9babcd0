package com.zalviren.tir.types.resolution;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.Executable;
import java.util.Objects;
import java.util.stream.Stream;

/** Resolves the calls that create a type, and the classes of the index that implement it. */
public class FactoryMethodProvider {

  private final String packageName;
  private final ClassLoader classLoader;
  private final ClassInfoIndex classInfo;

  public FactoryMethodProvider(String packageName, ClassLoader classLoader, ClassInfoIndex classInfo) {
    this.packageName = packageName;
    this.classLoader = classLoader;
    this.classInfo = classInfo;
  }

  /** The call of a constructor or factory method, made on the given type. */
  public ArgumentFlags resolveCall(ClassTypeTerm owner, Executable executable) {
    return ArgumentFlags.of(executable, owner);
  }

  public ClassTypeTerm forClass(Class<?> type) {
    // a generic class is taken raw: the interface it stands for gives no arguments for it
    return (ClassTypeTerm) TypeTerms.eraseClassType(type);
  }

  /**
   * The classes of the index assignable to the type and reachable from the package, loaded without
   * running their static initializers; a class that does not load is left out.
   */
  public Stream<ClassTypeTerm> forClassType(ClassTypeTerm type) {
    return classInfo.findAssignable(type.getRawClass().getName(), packageName).stream()
        .map(found -> {
          try {
            return Class.forName(found.name, false, classLoader);
          } catch (ClassNotFoundException | LinkageError e) {
            return null;
          }
        })
        .filter(Objects::nonNull)
        // findAssignable answers the type and its supertypes that can be made; keep the subtypes
        .filter(type.getRawClass()::isAssignableFrom)
        .map(this::forClass);
  }
}
