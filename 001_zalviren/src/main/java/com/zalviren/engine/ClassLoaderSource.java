package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.index.IndexFilters;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The class names of the class path (directories and jars) and the hierarchy of any class the
 * class path's loader can read, from the class files' headers, without loading the classes.
 * Names are dotted binary names, e.g. "com.example.Foo$Bar".
 */
public final class ClassLoaderSource implements ReleasableCloseable {
  private final ClasspathInfo classpathInfo;
  private Set<String> classNames;
  private final Map<String, Optional<Header>> headers = new LinkedHashMap<>();

  /** Access flags, superclass and interfaces of one class file. */
  private static final class Header {
    final int access;
    final String superName;
    final List<String> interfaces = new ArrayList<>();

    Header(ClassReader reader) {
      access = reader.getAccess();
      superName = reader.getSuperName() == null ? null : ClassNames.toDottedName(reader.getSuperName());
      for (String name : reader.getInterfaces()) {
        interfaces.add(ClassNames.toDottedName(name));
      }
    }
  }

  ClassLoaderSource(ClasspathInfo classpathInfo) {
    this.classpathInfo = classpathInfo;
  }

  /** The classes on the class path's own entries, each once. */
  public synchronized Stream<String> allClassNames() {
    if (classNames == null) {
      classNames = new LinkedHashSet<>();
      for (Path entry : classpathInfo.entries()) {
        try {
          if (Files.isDirectory(entry)) {
            try (Stream<Path> files = Files.walk(entry)) {
              files.map(file -> entry.relativize(file).toString().replace('\\', '/'))
                  .filter(IndexFilters::isClassToBeIndexed)
                  .forEach(this::addClassFile);
            }
          } else if (Files.isRegularFile(entry)) {
            try (JarFile jar = new JarFile(entry.toFile())) {
              for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (IndexFilters.isClassToBeIndexed(name)) {
                  addClassFile(name);
                }
              }
            }
          }
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
    return new ArrayList<>(classNames).stream();
  }

  private void addClassFile(String path) {
    classNames.add(ClassNames.toDottedName(path.substring(0, path.length() - ".class".length())));
  }

  /** True when the class comes from the class path's own entries rather than from the JDK. */
  public synchronized boolean isInAppClasspath(String className) {
    allClassNames();
    return classNames.contains(className);
  }

  private synchronized Optional<Header> header(String className) {
    return headers.computeIfAbsent(className, name -> {
      try (InputStream in = classpathInfo.classLoader()
          .getResourceAsStream(name.replace('.', '/') + ".class")) {
        return in == null ? Optional.empty() : Optional.of(new Header(new ClassReader(in)));
      } catch (IOException e) {
        return Optional.empty();
      }
    });
  }

  public boolean exists(String className) {
    return header(className).isPresent();
  }

  /** The class file's access flags, 0 for a class that cannot be read. */
  public int modifiersOf(String className) {
    return header(className).map(h -> h.access).orElse(0);
  }

  public boolean isInterface(String className) {
    return (modifiersOf(className) & Opcodes.ACC_INTERFACE) != 0;
  }

  /** The superclasses and all interfaces of a class, nearest first, each once; not the class. */
  public Stream<String> superTypesOf(String className) {
    Set<String> found = new LinkedHashSet<>();
    List<String> queue = new ArrayList<>();
    queue.add(className);
    for (int i = 0; i < queue.size(); i++) {
      header(queue.get(i)).ifPresent(h -> {
        Stream.concat(Stream.ofNullable(h.superName), h.interfaces.stream())
            .filter(found::add)
            .forEach(queue::add);
      });
    }
    return found.stream();
  }

  /** The class path's classes (not interfaces) that extend the class, directly or not. */
  public Stream<String> subclasses(String className) {
    return allClassNames()
        .filter(name -> !isInterface(name) && superTypesOf(name).anyMatch(className::equals));
  }

  /** The class path's classes and interfaces that implement or extend the interface. */
  public Stream<String> implementors(String interfaceName) {
    return allClassNames().filter(name -> superTypesOf(name).anyMatch(interfaceName::equals))
        .collect(Collectors.toList()).stream();
  }

  @Override
  public synchronized int releaseAll() {
    int count = headers.size() + (classNames == null ? 0 : 1);
    headers.clear();
    classNames = null;
    return count;
  }
}
