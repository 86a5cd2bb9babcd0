/*
 * Lets ASM compute stack map frames without loading any class. Whenever frames need the common
 * superclass of two types, it reads each type's class file through the given loader and keeps only
 * the superclass, the interfaces and the interface flag. isSubtype walks the superclass chain for
 * a class target and does a breadth-first search for an interface target. getCommonSuperClass
 * builds on isSubtype.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * ClassWriter subclass which computes common super classes by reading class files as resources, so
 * that no types need to be loaded and no static initializers are run.
 */
public final class SafeClassWriter extends ClassWriter {
  private final ClassLoader classLoader;

  public SafeClassWriter(ClassLoader classLoader) {
    // COMPUTE_FRAMES makes ASM recompute frames and maxima, and that recomputation is what calls
    // getCommonSuperClass.
    super(ClassWriter.COMPUTE_FRAMES);
    this.classLoader = classLoader;
  }

  public SafeClassWriter(ClassLoader classLoader, ClassReader baseReader) {
    super(baseReader, ClassWriter.COMPUTE_FRAMES);
    this.classLoader = classLoader;
  }

  static final class ClassInfo {
    final String superName;
    final String[] interfaces;
    final boolean isInterface;

    public ClassInfo(String superName, String[] interfaces, boolean isInterface) {
      this.superName = superName;
      this.interfaces = interfaces;
      this.isInterface = isInterface;
    }
  }

  static final class ClassInfoException extends RuntimeException {
    public ClassInfoException(String message) {
      super(message);
    }

    public ClassInfoException(String message, Throwable cause) {
      super(message, cause);
    }

    public ClassInfoException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Keyed by internal name and filled by getClassInfo, this cache lives as long as the writer
   * does.
   */
  private Map<String, ClassInfo> classInfoCache = new LinkedHashMap<>();

  private ClassInfo readClassInfo(String classInternalName) {
    // Reads the class file as a resource, for example java/util/ArrayList.class, so the class is
    // never loaded or initialized.
    try (final InputStream bytecode =
        classLoader.getResourceAsStream(classInternalName + ".class")) {
      ClassReader reader = new ClassReader(bytecode);
      return new ClassInfo(
          reader.getSuperName(),
          reader.getInterfaces(),
          (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
    } catch (IOException e) {
      throw new ClassInfoException(e);
    }
  }

  private ClassInfo getClassInfo(String classInternalName) {
    return classInfoCache.computeIfAbsent(classInternalName, this::readClassInfo);
  }

  private boolean isSubtype(String possibleSubtype, String possibleSupertype) {
    // Every type is a subtype of itself and of java/lang/Object.
    if (possibleSubtype.equals(possibleSupertype)
        || possibleSupertype.equals("java/lang/Object")) {
      return true;
    }

    boolean isInterface = readClassInfo(possibleSupertype).isInterface;
    if (isInterface) {
      Queue<String> frontier = new ArrayDeque<>(); // Pending values to check.
      Set<String> visited = new LinkedHashSet<>(); // All types we know about.
      frontier.add(possibleSubtype);
      String further;
      while ((further = frontier.poll()) != null) {
        // The visited set stops an interface reached along several paths from being expanded
        // twice.
        if (!visited.add(further)) {
          continue;
        }
        if (further.equals(possibleSupertype)) {
          return true;
        }
        ClassInfo baseInfo = readClassInfo(further);
        if (baseInfo.superName != null) {
          frontier.add(baseInfo.superName);
        }
        if (baseInfo.interfaces != null) {
          frontier.addAll(Arrays.asList(baseInfo.interfaces));
        }
      }
      return false;
    } else {
      String base = possibleSubtype;
      while (base != null) {
        if (base.equals(possibleSupertype)) {
          return true;
        }
        // superName is null at java/lang/Object, and that ends the walk.
        base = getClassInfo(base).superName;
      }
      return false;
    }
  }

  @Override
  protected final String getCommonSuperClass(String type1, String type2) {
    // Example: for java/util/ArrayList and java/util/List, the interface search finds List among
    // ArrayList's interfaces, so List is returned.
    if (isSubtype(type1, type2)) {
      return type2;
    }
    if (isSubtype(type2, type1)) {
      return type1;
    }

    ClassInfo info1 = readClassInfo(type1);
    ClassInfo info2 = readClassInfo(type2);
    // When neither type is a subtype of the other and either one is an interface, the two merge to
    // java/lang/Object.
    if (info1.isInterface || info2.isInterface) {
      return "java/lang/Object";
    }

    // One is not a subtype of the other. Walk up the supertype chain of type2 until it reaches a
    // supertype of type1.
    String base1 = info2.superName;
    // Example: Integer and Long are unrelated, and Long's superclass Number is a supertype of
    // Integer, so Number is returned. The loop always ends, because every chain reaches
    // java/lang/Object.
    while (!isSubtype(type1, base1)) {
      base1 = getClassInfo(base1).superName;
    }
    return base1;
  }

  @Override
  protected final ClassLoader getClassLoader() {
    // getCommonSuperClass is overridden, so ASM's default lookup through this loader is not
    // expected to run.
    throw new AssertionError("This should be unreachable!");
  }
}
