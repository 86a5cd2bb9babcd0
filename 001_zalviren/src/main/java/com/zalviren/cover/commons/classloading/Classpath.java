/*
 * Holds an immutable, ordered list of classpath entries together with the subset marked as code
 * under test, and builds new instances from strings, paths, wildcard directories or the running
 * JDK's class library. Every with/merge/filter call returns a fresh instance through the private
 * stream constructor, which removes duplicate full entries and checks that each code-under-test
 * entry also appears in the full list. Non-wildcard inputs are made absolute and normalized before
 * they are stored. An instance converts to URLs, path strings or a separator-joined string, and
 * round-trips through JSON as two lists of file URI strings.
 */
package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.JdkNotFoundMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckReturnValue;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

public class Classpath implements Iterable<Path> {
  private static final Logger logger = LogSupport.getLogger(Classpath.class);

  private final List<Path> fullEntries;
  private final Set<Path> codeUnderTestEntries;

  /**
   * distinct() keeps the first occurrence of each path, so adding an existing entry again never
   * changes its position; assertInvariant then throws AssertionError if any code-under-test path
   * is missing from the full list.
   */
  private Classpath(Stream<Path> fullEntries, Stream<Path> codeUnderTestEntries) {
    this.fullEntries =
        Collections.unmodifiableList(fullEntries.distinct().collect(Collectors.toList()));
    this.codeUnderTestEntries =
        Collections.unmodifiableSet(codeUnderTestEntries.collect(CollectorUtils.toSet()));
    assertInvariant();
  }

  @JsonCreator
  @ConstructorProperties({"fullEntries", "codeUnderTestEntries"})
  private Classpath(
      @JsonProperty("fullEntries") List<String> fullEntries,
      @JsonProperty("codeUnderTestEntries") List<String> codeUnderTestEntries) {
    this(
        fullEntries.stream().map(URI::create).map(Paths::get),
        codeUnderTestEntries.stream().map(URI::create).map(Paths::get));
  }

  @JsonProperty("fullEntries")
  public List<String> getFullEntries() {
    return fullEntries
        .stream()
        .map(Path::toAbsolutePath)
        .map(Path::toUri)
        .map(URI::toString)
        .collect(Collectors.toList());
  }

  @JsonProperty("codeUnderTestEntries")
  public java.util.List<String> getCodeUnderTestEntries() {
    return codeUnderTestEntries
        .stream()
        .map(Path::toAbsolutePath)
        .map(Path::toUri)
        .map(URI::toString)
        .collect(Collectors.toList());
  }

  /**
   * Starts an empty classpath; the with* methods add entries to it.
   */
  public static Classpath buildClasspath() {
    return new Classpath(Stream.empty(), Stream.empty());
  }

  public static Classpath systemClasspath() {
    return parseClasspath(System.getProperty("java.class.path"));
  }

  public static Classpath parseClasspath(String classpathEntries) {
    List<String> entries = Arrays.asList(classpathEntries.split(File.pathSeparator));
    if (classpathEntries.isEmpty()) {
      entries = Collections.emptyList();
    }
    return buildClasspath().withEntries(entries);
  }

  /**
   * Probes three layouts in order: lib/rt.jar, then the module directories of the jrt:/
   * filesystem, then the files in javaHome/jmods; each later probe runs only if nothing was found
   * so far, and finding nothing throws BaseException. Entries found here are never marked as code
   * under test.
   */
  public static Classpath javaClassLibraryClasspath() {
    final Path javaHome = SystemUtils.getJavaHome().toPath();
    final List<Path> list = new ArrayList<>();

    final Path rtJar = javaHome.resolve("lib").resolve("rt.jar");
    if (Files.exists(rtJar)) {
      list.add(rtJar);
    }

    if (list.isEmpty()) {
      try {
        FileSystem fileSystem = FileSystems.getFileSystem(URI.create("jrt:/"));
        for (Path root : fileSystem.getRootDirectories()) {
          Files.walkFileTree(
              root,
              new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                  // "/packages" repeats the module contents under another layout, so it is not
                  // walked.
                  if (dir.toString().startsWith("/packages")) {
                    return FileVisitResult.SKIP_SUBTREE;
                  } else if (dir.toString().startsWith("/modules") && dir.getNameCount() == 2) {
                    list.add(dir);
                    return FileVisitResult.SKIP_SUBTREE;
                  } else if (dir.getNameCount() > 2) {
                    return FileVisitResult.SKIP_SUBTREE;
                  }
                  return FileVisitResult.CONTINUE;
                }
              });
        }
      } catch (IOException | FileSystemNotFoundException e) {
        // ignore - just drop the modules
      }
    }

    final Path jMods = javaHome.resolve("jmods");
    if (list.isEmpty() && Files.exists(jMods)) {
      try (Stream<Path> paths = Files.list(jMods)) {
        paths.forEach(list::add);
      } catch (IOException e) {
        // ignore
      }
    }

    if (list.isEmpty()) {
      throw new BaseException(new JdkNotFoundMessage(javaHome, Arrays.asList(rtJar, jMods)));
    }

    return new Classpath(list.stream(), Stream.empty());
  }

  private static Stream<Path> entries(String path) {
    if (path.endsWith(File.separator + "*") || (path.equals("*"))) {
      String directory = path.substring(0, path.lastIndexOf('*'));
      try (Stream<Path> pathStream =
          Files.list(Paths.get(directory).toAbsolutePath())
              .filter(
                  p ->
                      p.toString().toLowerCase().endsWith(".jar")
                          || p.toString().toLowerCase().endsWith(".jmod"))) {
        List<Path> matchingPaths = pathStream.collect(Collectors.toList());
        return matchingPaths.stream();
      } catch (InvalidPathException | IOException e) {
        return Stream.empty();
      }
    } else {
      return entries(Paths.get(path));
    }
  }

  /**
   * Normalizing makes "a/../b.jar" and "b.jar" the same stored path, so distinct() and the
   * invariant check compare them as equal.
   */
  private static Stream<Path> entries(Path path) {
    try {
      return Stream.of(path.toAbsolutePath().normalize());
    } catch (InvalidPathException e) {
      return Stream.empty();
    }
  }

  /**
   * Runs on every construction, including deserialization and filtering, and reports each
   * offending path on its own line.
   */
  private void assertInvariant() {
    List<Path> entriesNotInFull =
        codeUnderTestEntries
            .stream()
            .filter(((Predicate<Path>) fullEntries::contains).negate())
            .collect(Collectors.toList());
    if (!entriesNotInFull.isEmpty()) {
      throw new AssertionError(
          entriesNotInFull
              .stream()
              .map(Path::toString)
              .collect(
                  Collectors.joining(
                      "\n",
                      "The following entries are defined as part of the application "
                          + "but do not occur on the full classpath: \n",
                      "")));
    }
  }

  private boolean isEntryToWarnAbout(Path path) {
    if (path.toAbsolutePath().toString().contains("org/jetbrains/annotations")) {
      return false;
    }
    return true;
  }

  @CheckReturnValue
  public Classpath withEntries(String... entries) {
    // Full entries must be added first: adding the same paths as code under test first would fail
    // the invariant, because they would not yet be in the full list.
    return withFullEntries(entries).withCodeUnderTestEntries(entries);
  }

  @CheckReturnValue
  public Classpath withEntries(List<String> entries) {
    return withFullEntries(entries).withCodeUnderTestEntries(entries);
  }

  @CheckReturnValue
  public Classpath withEntries(Path... paths) {
    return withFullEntries(paths).withCodeUnderTestEntries(paths);
  }

  @CheckReturnValue
  public Classpath withFullEntries(String... entries) {
    return withFullEntries(Arrays.asList(entries));
  }

  /**
   * The existing entries come first, so new paths are appended to the end of the full list.
   */
  @CheckReturnValue
  public Classpath withFullEntries(List<String> entries) {
    return new Classpath(
        Stream.concat(fullEntries.stream(), entries.stream().flatMap(Classpath::entries)),
        codeUnderTestEntries.stream());
  }

  @CheckReturnValue
  public Classpath withFullEntries(Path... paths) {
    return new Classpath(
        Stream.concat(fullEntries.stream(), Stream.of(paths).flatMap(Classpath::entries)),
        codeUnderTestEntries.stream());
  }

  @CheckReturnValue
  public Classpath withCodeUnderTestEntries(String... entries) {
    return withCodeUnderTestEntries(Arrays.asList(entries));
  }

  /**
   * Each given path must already be a full entry after resolution, or construction fails with
   * AssertionError.
   */
  @CheckReturnValue
  public Classpath withCodeUnderTestEntries(Collection<String> entries) {
    return new Classpath(
        fullEntries.stream(),
        Stream.concat(codeUnderTestEntries.stream(), entries.stream().flatMap(Classpath::entries)));
  }

  @CheckReturnValue
  public Classpath withCodeUnderTestEntries(Path... paths) {
    return new Classpath(
        fullEntries.stream(),
        Stream.concat(codeUnderTestEntries.stream(), Stream.of(paths).flatMap(Classpath::entries)));
  }

  /**
   * The same predicate is applied to both collections, so any code-under-test path that is kept is
   * also kept in the full list, and the invariant still holds.
   */
  @CheckReturnValue
  public Classpath withFilteredPaths(Predicate<Path> test) {
    return new Classpath(
        fullEntries.stream().filter(test), codeUnderTestEntries.stream().filter(test));
  }

  public int size() {
    return fullEntries.size();
  }

  @JsonIgnore
  public boolean isEmpty() {
    return fullEntries.isEmpty();
  }

  /**
   * The argument is made absolute but not normalized before the exact lookup, so it only matches
   * if it is already in normalized form.
   */
  public boolean isEntry(Path path) {
    return codeUnderTestEntries.contains(path.toAbsolutePath())
        || fullEntries.contains(path.toAbsolutePath());
  }

  public boolean isCodeUnderTest(Path path) {
    return codeUnderTestEntries.contains(path.toAbsolutePath());
  }

  public URL[] toUrls() {
    return fullEntries.stream().map(Classpath::pathToUrl).toArray(URL[]::new);
  }

  private static URL pathToUrl(Path path) {
    try {
      return path.toUri().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Unable to convert classpath entry to URL", e);
    }
  }

  public String[] toStrings() {
    return fullEntries.stream().map(Path::toString).toArray(String[]::new);
  }

  /**
   * Keeps the full-entry order and appends the suffix only to code-under-test paths; for example,
   * the suffix "!" turns "/p/app.jar" into "/p/app.jar!" while library jars stay unchanged.
   */
  public String[] toStringsWithUnderTestSuffix(String underTestSuffix) {
    return fullEntries
        .stream()
        .map(
            path -> {
              if (isCodeUnderTest(path)) {
                return path + underTestSuffix;
              } else {
                return path.toString();
              }
            })
        .toArray(String[]::new);
  }

  public Path[] toPaths() {
    return fullEntries.toArray(new Path[0]);
  }

  @Override
  public Iterator<Path> iterator() {
    return stream().iterator();
  }

  public Stream<Path> stream() {
    return fullEntries.stream();
  }

  @Override
  public String toString() {
    return String.format(
        "Classpath(%d full entries, %d code under test entries)",
        fullEntries.size(), codeUnderTestEntries.size());
  }

  /**
   * Only full entries are written, so passing the result back to parseClasspath marks every entry
   * as code under test.
   */
  public String toClasspathString() {
    return String.join(File.pathSeparator, toStrings());
  }

  // A single ObjectMapper shared by all classpath objects.
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Failures are rethrown as BaseException whose message includes the separator-joined classpath.
   */
  public String serialize() {
    try {
      return objectMapper.writeValueAsString(this);
    } catch (final JsonProcessingException e) {
      throw new BaseException(
          new UnexpectedMessage("Can't serialize classpath: " + this.toClasspathString(), e));
    }
  }

  public static Classpath deserialize(String classpath) {
    try {
      return objectMapper.readValue(classpath, Classpath.class);
    } catch (final JsonProcessingException e) {
      throw new BaseException(
          new UnexpectedMessage("Can't deserialize classpath: " + classpath, e));
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Classpath)) {
      return false;
    }
    final Classpath classpath = (Classpath) o;
    // The full list is compared in order while the code-under-test set is not, so two classpaths
    // with the same entries in a different order are not equal.
    return fullEntries.equals(classpath.fullEntries)
        && codeUnderTestEntries.equals(classpath.codeUnderTestEntries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fullEntries, codeUnderTestEntries);
  }

  /**
   * Entries of this instance come first, and paths that also appear in another keep their position
   * from this instance; the result satisfies the invariant because each input already did.
   */
  public Classpath merge(final Classpath another) {
    return new Classpath(
        Stream.concat(this.fullEntries.stream(), another.fullEntries.stream()),
        Stream.concat(
            this.codeUnderTestEntries.stream(), another.codeUnderTestEntries.stream()));
  }
}
