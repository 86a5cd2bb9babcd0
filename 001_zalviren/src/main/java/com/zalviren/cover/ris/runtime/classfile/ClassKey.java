/*
 * Identifies a class by its internal name together with a class loader, for use as a map key.
 * resolve moves the given loader up its parent chain while each parent still finds the .class
 * resource, whereas of keeps the loader of a loaded Class and shortens lambda class names, so the
 * two can give different keys for one class.
 */
package com.zalviren.cover.ris.runtime.classfile;

import com.zalviren.cover.ris.runtime.text.JarClassReader;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

public final class ClassKey {

  public static final ClassKey serializableKey;

  public final String name;

  @Nullable public final ClassLoader loader;

  static {
    serializableKey = of(Serializable.class);
  }

  /**
   * The walk stops at the first parent that fails the resource check, even if loaders further up
   * would find the file; a null loader is kept as null.
   */
  public static ClassKey resolve(final String name, @Nullable final ClassLoader loader) {
    if (name.equals("sun/reflect/misc/Trampoline") && (loader != null) && loader.getClass().getName().equals("sun.reflect.misc.MethodUtil")) {
      return new ClassKey(name, loader);
    }

    // Move up to the outermost ancestor loader that can still see the class file.
    final String full = name + ".class";
    ClassLoader l = loader;
    while ((l != null) && JarClassReader.hasResource(l.getParent(), full)) {
      l = l.getParent();
    }

    return new ClassKey(name, l);
  }

  public static ClassKey of(final Class<?> clazz) {

    final String name = clazz.getName().replace('.', '/');

    // Lambda classes are keyed by their name up to and including the lambda counter.
    String prefix = name;
    final int smark = prefix.lastIndexOf("$$Lambda$");
    // Example: com/x/Foo$$Lambda$12/0x1 becomes com/x/Foo$$Lambda$12, since 9 is the length of
    // $$Lambda$ and only the digits after it are kept.
    if (smark >= 0) {
      int i = smark + 9;
      final int l = prefix.length();
      while ((i < l) && Character.isDigit(prefix.charAt(i))) {
        i += 1;
      }
      prefix = prefix.substring(0, i);
    }

    return new ClassKey(prefix, clazz.getClassLoader());
  }

  private ClassKey(final String n, @Nullable final ClassLoader l) {
    assert n != null : "Expected non-null name";
    assert !n.contains(".") : "The class name should be in internal format";
    this.name = n;
    this.loader = l;
  }

  @Override
  public final boolean equals(final Object obj) {

    if (!(obj instanceof ClassKey)) {
      return false;
    }
    final ClassKey key = (ClassKey) obj;
    if (!key.name.equals(this.name)) {
      return false;
    }
    // Loaders are compared by identity, so one name under two loaders gives two distinct keys.
    if (key.loader != this.loader) {
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    return this.name + "@@" + this.loader;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.name, this.loader);
  }
}
