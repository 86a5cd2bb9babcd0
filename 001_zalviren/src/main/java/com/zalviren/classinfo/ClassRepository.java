package com.zalviren.classinfo;

import com.zalviren.engine.ReleasableCloseable;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/** Reads class files, by class name, through the class loader it is given; keeps what it read. */
public final class ClassRepository implements ReleasableCloseable {
  /** The tag of a class entry in a class file's constant pool. */
  private static final int CONSTANT_CLASS = 7;

  private final Supplier<? extends ClassLoader> classLoaderSupplier;
  private final Map<String, Optional<Entry>> entries = new LinkedHashMap<>();

  public ClassRepository(final Supplier<? extends ClassLoader> classLoaderSupplier) {
    this.classLoaderSupplier = classLoaderSupplier;
  }

  public ClassLoader getClassLoader() {
    return classLoaderSupplier.get();
  }

  /** A class file read: its reader and its node. */
  public static final class Entry {
    private final ClassReader type;
    private final InnerClassNode2 node;

    private Entry(final ClassReader type, final InnerClassNode2 node) {
      this.type = type;
      this.node = node;
    }

    public ClassReader type() {
      return type;
    }

    public InnerClassNode2 node() {
      return node;
    }
  }

  /** Reads one class file; a file ASM cannot read gives empty. */
  public static Optional<Entry> read(final String path, final InputStream is) {
    try {
      final ClassReader reader = new ClassReader(is);
      final InnerClassNode2 node = new InnerClassNode2();
      reader.accept(node, ClassReader.SKIP_FRAMES);
      return Optional.of(new Entry(reader, node));
    } catch (IOException | RuntimeException e) {
      return Optional.empty();
    }
  }

  /** The class of the given dotted or internal name, or empty when the class loader has no file for it. */
  public Optional<InnerClassNode2> findClass(final String className) {
    return entry(className).map(Entry::node);
  }

  public Optional<InnerClassNode2> findClassNode(final String className) {
    return findClass(className);
  }

  public Optional<ClassReader> findClassReader(final String className) {
    return entry(className).map(Entry::type);
  }

  /**
   * The classes the class file refers to (the class entries of its constant pool, array types by
   * their element class), as dotted names, without the class itself; empty for a class not found.
   */
  public Optional<Set<String>> findDependencies(final String className) {
    return findClassReader(className).map(reader -> {
      final char[] buffer = new char[reader.getMaxStringLength()];
      final Set<String> dependencies = new LinkedHashSet<>();
      for (int item = 1; item < reader.getItemCount(); item++) {
        final int offset = reader.getItem(item);
        if (offset > 0 && reader.readByte(offset - 1) == CONSTANT_CLASS) {
          Type type = Type.getObjectType(reader.readUTF8(offset, buffer));
          if (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
          }
          if (type.getSort() == Type.OBJECT) {
            dependencies.add(type.getClassName());
          }
        }
      }
      dependencies.remove(ClassNames.toDottedName(reader.getClassName()));
      return dependencies;
    });
  }

  private Optional<Entry> entry(final String className) {
    final String path = className.replace('.', '/') + ".class";
    return entries.computeIfAbsent(path, p -> {
      try (InputStream is = getClassLoader().getResourceAsStream(p)) {
        return is == null ? Optional.empty() : read(p, is);
      } catch (IOException e) {
        return Optional.empty();
      }
    });
  }

  @Override
  public int releaseAll() {
    final int size = entries.size();
    entries.clear();
    return size;
  }
}
