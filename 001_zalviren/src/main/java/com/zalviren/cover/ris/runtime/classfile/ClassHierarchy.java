package com.zalviren.cover.ris.runtime.classfile;

import com.zalviren.cover.ris.runtime.text.JarClassReader;
import com.zalviren.cover.ris.runtime.text.ObjectList;
import com.zalviren.cover.ris.runtime.text.ObjectMap;
import com.zalviren.cover.ris.runtime.text.ObjectSet;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import javax.annotation.Nullable;

/**
 * Caches class metadata per key, reading class files on demand through its own reader, which close
 * releases.
 */
public final class ClassHierarchy implements AutoCloseable {

  private final ObjectMap<ClassKey, ClassMetadata> cache = new ObjectMap<ClassKey, ClassMetadata>();

  private final JarClassReader resources = new JarClassReader();

  /** Proxy classes recorded since the last take: the class name, then its interfaces. */
  private ObjectList<String[]> recordedInterfaces = new ObjectList<String[]>();

  /**
   * Metadata from the supplied bytes is cached under the resolved key, so later lookups never read
   * the file. If the key is already cached, the first entry is kept.
   */
  public final ClassKey registerClass(final byte[] bytecode, @Nullable final ClassLoader loader) {

    final ClassReader reader = new ClassReader(bytecode);
    final ClassKey classKey = ClassKey.resolve(reader.getClassName(), loader);
    this.cache.computeIfAbsent(classKey, (final ClassKey key) -> ClassHierarchy.readMetadata(key, reader));

    return classKey;
  }

  public final ClassMetadata getMetadata(final ClassKey key) {
    // On a cache miss the class file is read through the loader, so this can fail for classes that
    // cannot be found.
    return this.cache.computeIfAbsent(key, this::loadMetadata);
  }

  private ClassMetadata loadMetadata(final ClassKey key) {
    final ClassReader classReader = this.resources.readClass(key.loader, key.name);
    return ClassHierarchy.readMetadata(key, classReader);
  }

  /** Reads the class header, including inner-class and enclosing-method information.
   *
   * <p>A class with an inner simple name but no known outer class is treated as declared
   * in <code>Object.toString()</code>.
   *
   * @param key The object identifying the target class
   * @param reader Provides access to the class file.
   * @return The extracted metadata
   */
  private static ClassMetadata readMetadata(final ClassKey key, final ClassReader reader) {
    assert key.name.equals(reader.getClassName()) : String.format("Expected class name to be %s but got %s", reader.getClassName(), key.name);
    final ClassHeaderVisitor visitor = new ClassHierarchy.ClassHeaderVisitor(key.name, Opcodes.ASM9);
    // Only header attributes are needed, so method bodies are skipped.
    reader.accept(visitor, ClassReader.SKIP_CODE);

    if ((visitor.innerSimpleName != null) && (visitor.outerClassName == null)) {
      assert visitor.enclosingMethodName == null : "Expected null method name";
      visitor.outerClassName = "java/lang/Object";
      visitor.enclosingMethodName = "toString";
      visitor.enclosingMethodDescriptor = "()Ljava/lang/String;";
    }

    ClassKey enclosingClass = null;
    if (visitor.outerClassName != null) {
      enclosingClass = ClassKey.resolve(visitor.outerClassName, key.loader);
    }
    return new ClassMetadata(key.name, reader.getAccess(), reader.getSuperName(), reader.getInterfaces(), enclosingClass,
        visitor.enclosingMethodName, visitor.enclosingMethodDescriptor, visitor.innerSimpleName, visitor.innerClassAccess);
  }

  /** Returns the superclasses of the given target class, starting with the direct parent.
   * <code>java/lang/Object</code> is not included.
   *
   * @param key The object identifying the target class
   * @return A list of superclasses and nothing more.
   */
  public final ClassKey[] getSuperclasses(final ClassKey key) {

    final ObjectList<ClassKey> supertypes = new ObjectList<ClassKey>();
    ClassKey next = key;

    ClassMetadata metadata;
    // Each superclass is resolved against the loader of the class below it. The loop ends once a
    // superclass name is null or java/lang/Object, so Object itself is neither added nor read.
    while ((metadata = getMetadata(next)).superName != null && !metadata.superName.equals("java/lang/Object")) {
      next = ClassKey.resolve(metadata.superName, next.loader);
      supertypes.add(next);
    }

    return supertypes.toArray(new ClassKey[0]);
  }

  /** Collects the interfaces of the target class, directly declared or inherited from
   * those interfaces. Superclasses are not traversed.
   *
   * <p>The returned set does not include the given target class.
   *
   * @param targetKey Key corresponding to the target class
   * @return The set of superinterfaces
   */
  public final ObjectSet<ClassKey> getAllSupertypes(final ClassKey targetKey) {
    // Breadth-first walk in which unvisited acts as a queue read from visitPtr, so nothing is
    // removed. The visited check adds each interface only once, even when interfaces are reached
    // by several paths.
    final ObjectList<ClassKey> unvisited = new ObjectList<ClassKey>();
    final ObjectSet<ClassKey> visited = new ObjectSet<ClassKey>();

    ClassKey keyPtr = targetKey;
    final ClassLoader loader = keyPtr.loader;
    int visitPtr = 0;

    ClassMetadata metadata;
    while (true) {
      for (final String interfaceName : (metadata = getMetadata(keyPtr)).interfaces) {
        // Every interface is resolved against the target's loader, not against the loader of the
        // type that declares it.
        final ClassKey interfaceKey = ClassKey.resolve(interfaceName, loader);
        if (!visited.contains(interfaceKey)) {
          visited.add(interfaceKey);
          unvisited.add(interfaceKey);
        }
      }

      // This is reached after each type is expanded. A target with no interfaces returns an empty
      // set.
      if (visitPtr >= unvisited.size()) {
        break;
      }
      keyPtr = unvisited.get(visitPtr);
      visitPtr += 1;
    }

    return visited;
  }

  /** Determines if one class is assignable to another.
   *
   * <p>This is done by traversing all superclasses and superinterfaces looking for a transitive match.
   * A class is assignable to itself and to <code>java/lang/Object</code>.
   *
   * @param targetClass The child
   * @param superType The ancestor
   * @return True if and only if the target class is assignable to specified superType
   */
  public final boolean isAssignable(final ClassKey targetClass, final ClassKey superType) {
    // The target itself is not in its supertype set, so the identity case is checked here.
    if (targetClass.equals(superType) || superType.name.equals("java/lang/Object")) {
      return true;
    }

    // Reading the supertype's metadata may read its class file. For an interface, the interfaces
    // of the target and of every superclass are searched. For a class, only the superclass chain
    // is searched.
    if (getMetadata(superType).isInterface()) {
      if (getAllSupertypes(targetClass).contains(superType)) {
        return true;
      }

      for (final ClassKey supertype : getSuperclasses(targetClass)) {
        if (getAllSupertypes(supertype).contains(superType)) {
          return true;
        }
      }

      return false;
    }

    for (final ClassKey supertype : getSuperclasses(targetClass)) {
      if (supertype.equals(superType)) {
        return true;
      }
    }
    return false;
  }

  /** Returns whether the internal class name lies under one of the JDK package prefixes.
   */
  public static boolean isJdkClass(final String binaryName) {
    if (binaryName.startsWith("com/oracle/")) {
      return true;
    }
    if (binaryName.startsWith("com/sun/")) {
      return true;
    }
    if (binaryName.startsWith("java/")) {
      return true;
    }
    if (binaryName.startsWith("javax/")) {
      return true;
    }
    if (binaryName.startsWith("jdk/")) {
      return true;
    }
    if (binaryName.startsWith("sun/")) {
      return true;
    }
    return false;
  }

  /** Returns whether the internal class name lies in the <code>com/sun/proxy</code> package.
   */
  public static boolean isProxyClass(final String binaryName) {
    return binaryName.startsWith("com/sun/proxy/");
  }

  /** Keeps the interfaces of a proxy class until Metadata.update records them. */
  public final synchronized void recordInterfaces(final ClassKey key) {
    final String[] interfaces = getMetadata(key).interfaces;
    final String[] entry = new String[interfaces.length + 1];
    entry[0] = key.name;
    System.arraycopy(interfaces, 0, entry, 1, interfaces.length);
    recordedInterfaces.add(entry);
  }

  /** The proxy classes recorded since the last call. */
  public final synchronized String[][] takeRecordedInterfaces() {
    final String[][] taken = recordedInterfaces.toArray(new String[recordedInterfaces.size()][]);
    recordedInterfaces = new ObjectList<String[]>();
    return taken;
  }

  @Override
  public final void close() {
    this.resources.close();
  }

  /**
   * Captures the outer class, enclosing method and inner-class flags for one named class.
   */
  static final class ClassHeaderVisitor extends ClassVisitor {
    private final String className;

    @Nullable public String outerClassName = null;

    @Nullable public String innerSimpleName = null;

    @Nullable public String enclosingMethodName = null;

    @Nullable public String enclosingMethodDescriptor = null;

    public int innerClassAccess = 0;

    public ClassHeaderVisitor(final String className, final int api) {
      super(Opcodes.ASM9);
      this.className = className;
    }

    @Override
    public final void visitInnerClass(
        final String name, @Nullable final String outerName, @Nullable final String innerName, final int access) {

      // The inner-class table also lists other nested or referenced classes. Only the entry
      // describing this class is used.
      if (!this.className.equals(name)) {
        return;
      }

      if (outerName != null) {
        assert (this.outerClassName == null) || outerName.equals(this.outerClassName) : String.format(
            "Expected null outerclass name or equals to %s but it is %s", outerName, this.outerClassName);
        this.outerClassName = outerName;
      }

      this.innerSimpleName = innerName;
      this.innerClassAccess = access;
    }

    /**
     * Records the enclosing class and method, replacing any outer class name taken from the inner class header.
     */
    @Override
    public final void visitOuterClass(final String owner, @Nullable final String name, @Nullable final String descr) {
      this.outerClassName = owner;
      this.enclosingMethodName = name;
      this.enclosingMethodDescriptor = descr;
    }
  }
}
