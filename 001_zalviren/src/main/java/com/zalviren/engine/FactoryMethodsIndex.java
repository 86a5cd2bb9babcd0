/*
 * Maps each return-type name to the sorted set of methods that return it, built lazily on the
 * first factoryMethodsOf call. Entries come from two sources merged into one stream. The first is
 * the report cache's method records that carry a factoryFor type. The second is a scan of every
 * classpath element's class files, whose methods are passed to ReturnTypeFinder. Entries with the
 * same return type are merged into a single sorted set. releaseAll drops the built map, so the
 * next lookup rebuilds it from both sources.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.classinfo.ClassRepository;
import com.zalviren.bytecode.analysis.ReturnTypeFinder;
import com.zalviren.index.IndexFilters;
import com.zalviren.serial.ReportCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class FactoryMethodsIndex implements ReleasableCloseable {
  private static final Logger logger = LogSupport.getLogger(FactoryMethodsIndex.class);
  /**
   * Holds the map until releaseAll. get() triggers loadFactoryMethods when nothing is held.
   */
  private final LazyResource<Map<String, FactoryMethodEntry>> factoryMethods;
  private final Classpath classpath;
  private final ReportCache options;

  public FactoryMethodsIndex(Classpath classpath, ReportCache options) {
    this.classpath = classpath;
    this.options = options;
    this.factoryMethods = new LazyResource<>(this::loadFactoryMethods);
  }

  /**
   * Runs under a named MethodTimer. The combined stream is collected in parallel into a map keyed
   * by return type. For example, a.F.make and b.G.create both returning x.Y end up as one x.Y
   * entry holding both signatures in sorted order.
   */
  private Map<String, FactoryMethodEntry> loadFactoryMethods() {

    return MethodTimer.getOrCreate("FactoryMethodsCache.loadFactoryMethods()")
        .timeSupplier(
            () ->
                Stream.concat(
                        options
                            .getEntries()
                            .entrySet()
                            .stream()
                            .flatMap(
                                entry ->
                                    entry
                                        .getValue()
                                        .methods
                                        .entrySet()
                                        .stream()
                                        .map(
                                            method ->
                                                method
                                                    .getValue()
                                                    .factoryFor
                                                    .map(
                                                        type ->
                                                            new FactoryMethodEntry(
                                                                type,
                                                                method
                                                                    .getKey()
                                                                    .withClassName(
                                                                        entry.getKey()))))
                                        .filter(Optional::isPresent)
                                        .map(Optional::get)),
                        classpath.stream().flatMap(this::indexPath))
                    .parallel()
                    .collect(
                        CollectorUtils.toMap(
                            factoryMethod -> factoryMethod.returnType,
                            Function.identity(),
                            (existing, other) -> {
                              // Checked only when assertions are enabled; both entries share a
                              // key, so their return types are equal by construction.
                              assert existing.returnType.equals(other.returnType)
                                  : String.format(
                                      "Expected (%s).equals(%s)",
                                      existing.returnType,
                                      other.returnType);
                              // The merge mutates the existing entry's set. Each entry is created
                              // fresh for one stream element, so no other map holds it.
                              existing.specifications.addAll(other.specifications);
                              return existing;
                            })));
  }

  /**
   * A missing path, an unrecognised file type or an IOException while reading all yield no
   * entries, so one bad classpath element does not fail the whole build. Unchecked exceptions
   * still propagate.
   */
  private Stream<FactoryMethodEntry> indexPath(final Path path) {
    try {
      if (!Files.exists(path)) {
        return Stream.empty();
      }
      if (Files.isDirectory(path)) {
        return indexDirectory(path);
      }
      if (path.getFileName().toString().endsWith(".jar")) {
        return indexJar(path);
      }
      if (path.getFileName().toString().endsWith(".jmod")) {
        return indexJmod(path);
      }
    } catch (IOException e) {
      // don't add path
    }
    return Stream.empty();
  }

  private Stream<FactoryMethodEntry> indexDirectory(final Path path) throws IOException {
    try (final Stream<Path> stream = Files.walk(path)) {
      // Files are collected into a list because the walk stream is closed when this try block
      // exits.
      final List<Path> allFiles = stream.filter(Files::isRegularFile).collect(Collectors.toList());
      final List<FactoryMethodEntry> factoryFor = new ArrayList<>(allFiles.size());
      for (final Path file : allFiles) {
        // Platform separators become '/', so "com\foo\Bar.class" on Windows is filtered as
        // "com/foo/Bar.class", the same form as jar entry names.
        final String relative =
            path.relativize(file)
                .toString()
                .replace(path.getFileSystem().getSeparator(), "/");
        if (IndexFilters.isClassToBeIndexed(relative)) {
          try (final InputStream is = Files.newInputStream(file)) {
            indexClassStream(relative, is).forEach(factoryFor::add);
          } catch (final IOException e) {
            throw e;
          }
        }
      }
      // Results are fully buffered, so the returned stream does not depend on any closed file
      // handle.
      return factoryFor.stream();
    }
  }

  private Stream<FactoryMethodEntry> indexJar(final Path path) throws IOException {
    try (final InputStream is = Files.newInputStream(path)) {
      return indexJarStream(is);
    }
  }

  private Stream<FactoryMethodEntry> indexJmod(final Path path) throws IOException {
    try (final InputStream is = Files.newInputStream(path)) {
      // The leading four bytes must be 'J', 'M', 1, 0; the rest of the stream is then read as a
      // jar.
      if ((char) is.read() != 'J'
          || (char) is.read() != 'M'
          || is.read() != 1
          || is.read() != 0) {
        throw new IOException("Unexpected version of JMOD file: " + path);
      }

      return indexJarStream(is);
    }
  }

  private Stream<FactoryMethodEntry> indexJarStream(final InputStream is) throws IOException {
    try (final JarInputStream jarStream = new JarInputStream(is)) {
      final List<FactoryMethodEntry> factoryFrom = new ArrayList<>();
      JarEntry entry;
      // ClassRepository.read is given the JarInputStream itself, which reads only up to the end of
      // the current entry.
      while ((entry = jarStream.getNextJarEntry()) != null) {
        if (IndexFilters.isClassToBeIndexed(entry.getName())) {
          indexClassStream(entry.getName(), jarStream).forEach(factoryFrom::add);
        }
      }
      // Buffered in a list before the jar stream is closed by try-with-resources.
      return factoryFrom.stream();
    }
  }

  private Stream<FactoryMethodEntry> indexClassStream(final String path, final InputStream is) {
    // A class the repository cannot read contributes no entries.
    return ClassRepository.read(path, is).map(this::indexClassNode).orElseGet(Stream::empty);
  }

  private Stream<FactoryMethodEntry> indexClassNode(final ClassRepository.Entry entry) {
    // The internal class name is converted to dotted form, which becomes the class name of every
    // produced signature.
    final String className = ClassNames.toDottedName(entry.type().getClassName());
    return entry
        .node()
        .methods
        .stream()
        .map(
            methodNode ->
                ReturnTypeFinder.findReturnType(methodNode, className)
                    .map(
                        type ->
                            new FactoryMethodEntry(
                                type, MethodSignature.of(className, methodNode.name, methodNode.desc))))
        .filter(Optional::isPresent)
        .map(Optional::get);
  }

  @Override
  public int releaseAll() {
    return factoryMethods.releaseAll();
  }

  /**
   * Looks the argument up as a return-type key. It returns the entry's own TreeSet, or an empty
   * sorted set when no method returns that type.
   */
  public final SortedSet<MethodSignature> factoryMethodsOf(final String className) {
    return Optional.ofNullable(factoryMethods.get().get(className))
        .map(entry -> entry.specifications)
        .orElseGet(Collections::emptySortedSet);
  }

  /**
   * returnType is the key of the entry; specifications is a TreeSet so signatures come
   * back in a stable sorted order.
   */
  static final class FactoryMethodEntry {
    /**
     * The return-type name; this is also the map key under which the entry is stored.
     */
    private final String returnType;
    private final SortedSet<MethodSignature> specifications = new TreeSet<>();

    private FactoryMethodEntry(final String returnType, final MethodSignature methodSignature) {
      this.returnType = returnType;
      this.specifications.add(methodSignature);
    }
  }
}
