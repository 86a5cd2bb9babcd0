package com.zalviren.cover.instrumentation.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * ClassWriter, which does not rely on any expensive external resolution of classes
 */
public class SafeClassWriter extends ClassWriter {

  private final ClassLoader classLoader;

  /**
   * Constructor for a SafeClassWriter to be used with a brand
   * new ClassReader setup
   *
   * @param classLoader ClassLoader to be used with this class writer
   */
  public SafeClassWriter(ClassLoader classLoader) {
    // COMPUTE_FRAMES makes ASM rebuild stack map frames, which calls getCommonSuperClass whenever
    // two reference types merge.
    super(COMPUTE_FRAMES);
    this.classLoader = classLoader;
  }

  /**
   * Constructor for a SafeClassWriter to be used with ClassReader
   * coming from a prior setup (i.e. continue instrumetation of a existing ClassReader).
   *
   * @param classLoader ClassLoader to be used with this class writer
   */
  public SafeClassWriter(ClassLoader classLoader, ClassReader classReader) {
    // Builds on the given reader, sharing its constant pool as ASM's ClassWriter(ClassReader, int)
    // does.
    super(classReader, COMPUTE_FRAMES);
    this.classLoader = classLoader;
  }

  private static class InheritanceInfo {
    final String superclass;
    final String[] interfaces;
    final boolean isInterface;

    public InheritanceInfo(String superclass, String[] interfaces, boolean isInterface) {
      this.superclass = superclass;
      this.interfaces = interfaces;
      this.isInterface = isInterface;
    }
  }

  private static class InheritanceInfoUnavailable extends RuntimeException {
    public InheritanceInfoUnavailable(String message) {
      super(message);
    }

    public InheritanceInfoUnavailable(String message, Throwable cause) {
      super(message, cause);
    }

    public InheritanceInfoUnavailable(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Keyed by internal name and filled on first lookup; a plain HashMap, so a writer is used by one
   * thread.
   */
  private Map<String, InheritanceInfo> inheritanceInfoCache = new HashMap<>();

  /**
   * Reads only the class file header through a resource lookup, so the class is neither loaded nor
   * initialised. An IOException becomes InheritanceInfoUnavailable.
   */
  private InheritanceInfo extractInheritanceInfoFromClassFile(String type) {
    //read value out of the class file
    try (InputStream is = classLoader.getResourceAsStream(type + ".class")) {
      final ClassReader cr = new ClassReader(is);
      return new InheritanceInfo(
          cr.getSuperName(), cr.getInterfaces(), (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0);
    } catch (IOException e) {
      throw new InheritanceInfoUnavailable(e);
    }
  }

  private InheritanceInfo getInheritanceInfo(String type) {
    return inheritanceInfoCache.computeIfAbsent(
        type, this::extractInheritanceInfoFromClassFile);
  }

  /**
   * Returns true if the type whose internal name is type is a subtype of the type whose internal
   * name is otherType, according to the classLoader used by this class writer.
   *
   * <p>This implementation uses the ASM {@link org.objectweb.asm.ClassReader} utilities for
   * reflection over the installed classes, which does not initialize the classes.
   *
   * @param type the internal name of a type.
   * @param supertype the internal name of another type.
   *
   * @return {@literal true} iff {@param type} is a subtype of {@param supertype}.
   */
  boolean isSubtype(final String type, final String supertype) {
    // If both types are equal, return true.
    // If the superType is java/lang/Object then `type` is always a subtype
    if (type.equals(supertype) || supertype.equals("java/lang/Object")) {
      return true;
    }
    // If the type is null, it is not a subtype.
    if (type == null) {
      return false;
    }
    // An interface supertype needs a search of all superinterfaces; a class supertype needs only
    // the superclass chain.
    final InheritanceInfo supertypeInfo = extractInheritanceInfoFromClassFile(supertype);
    // If the supertype is an interface, then search all superclasses and
    // superinterfaces of the type breadth-first for it
    if (supertypeInfo.isInterface) {
      final Queue<String> queue = new ArrayDeque<>();
      // A type reached by several paths, such as an interface inherited twice, is expanded only
      // once.
      final Set<String> checked = new HashSet<>();
      queue.add(type);
      String currentType;
      while ((currentType = queue.poll()) != null) {
        if (checked.add(currentType)) {
          if (currentType.equals(supertype)) {
            return true;
          }
          final InheritanceInfo currentTypeInfo = extractInheritanceInfoFromClassFile(currentType);
          if (currentTypeInfo.superclass != null) {
            queue.add(currentTypeInfo.superclass);
          }
          if (currentTypeInfo.interfaces != null) {
            queue.addAll(Arrays.asList(currentTypeInfo.interfaces));
          }
        }
      }
      return false;
    } else {
      // Walk up the superclass chain of the type
      String currentType = type;
      // The chain ends at java/lang/Object, whose superclass is null, so the loop stops for any
      // readable hierarchy.
      while (currentType != null) {
        if (currentType.equals(supertype)) {
          return true;
        } else {
          currentType = getInheritanceInfo(currentType).superclass;
        }
      }
      return false;
    }
  }

  /**
   * Returns the internal name of the common super type of the two given types. The default
   * implementation of this method <i>loads<i> the two given classes and uses the java.lang.Class
   * methods to find the common super class. It can be overridden to compute this common super type
   * in other ways, in particular without actually loading any class, or to take into account the
   * class that is currently being generated by this ClassWriter, which can of course not be loaded
   * since it is under construction.
   *
   * <p>This implementation only uses ClassReader based reflection in order to investigate
   * super classes and intefaces, so that no classes are initialized.
   *
   * @param type1
   *     the internal name of a class.
   * @param type2
   *     the internal name of another class.
   *
   * @return the internal name of the common super class of the two given classes
   */
  @Override
  protected String getCommonSuperClass(final String type1, final String type2) {
    // Direct relations are checked first: for java/util/ArrayList and java/util/List this returns
    // java/util/List.
    if (isSubtype(type1, type2)) {
      return type2;
    }
    if (isSubtype(type2, type1)) {
      return type1;
    }
    final InheritanceInfo first = extractInheritanceInfoFromClassFile(type1);
    final InheritanceInfo second = extractInheritanceInfoFromClassFile(type2);
    // If either class in question is an interface, then the common
    // super type is java/lang/Object
    if (first.isInterface || second.isInterface) {
      // The verifier treats interface types like Object, so Object is a valid merge result.
      return "java/lang/Object";
    } else {
      // Climbs type2's superclasses until one is a supertype of type1; java/lang/Object always is.
      // Example: java/lang/Integer and java/lang/Long give java/lang/Number.
      String currentType = second.superclass;
      while (!isSubtype(type1, currentType)) {
        currentType = getInheritanceInfo(currentType).superclass;
      }
      return currentType;
    }
  }

  @Override
  protected ClassLoader getClassLoader() {
    // getCommonSuperClass is overridden, so ASM has no reason to ask for a loader; a call here
    // fails instead of loading classes.
    throw new UnsupportedOperationException("This should be unreachable!");
  }
}
