package com.zalviren.cover.support;

import com.zalviren.cover.logging.LogSupport;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * This is a simple wrapper around 'classpath' like data. A classpath comprises a list of several
 * entries. An actual classpath can be converted to a string using {@link File#pathSeparator}. That
 * simple string, separated by {@link File#pathSeparator}, we call a 'path'.
 */
public class ClassPath {

  private static Logger log = LogSupport.getLogger(ClassPath.class);
  private List<ClassPathEntry> entries;
  /**
   * entries keeps command-line order and any duplicates. applicationEntries is the application's
   * own set and is what contains() checks.
   */
  private Set<ClassPathEntry> applicationEntries;

  /**
   * The different kinds of entries that make up a classpath.
   */
  public abstract static class ClassPathEntry {
    protected Path path;

    protected ClassPathEntry(Path path) {
      // Relative paths are resolved against the working directory at construction time. Paths are
      // not normalized, so "a/../b" and "b" are not equal.
      this.path = path.toAbsolutePath();
    }

    public final Path getPath() {
      return path;
    }
  }

  /**
   * You can have a path to a directory of classes.
   */
  public static final class DirectoryEntry extends ClassPathEntry {

    /**
     * Construct a directory ClassPathEntry with a path.
     *
     * @param path The path of the directory add.
     */
    public DirectoryEntry(Path path) {
      super(path);
    }

    @Override
    public final String toString() {
      return path.toString();
    }

    @Override
    public final boolean equals(Object other) {
      if (!(other instanceof DirectoryEntry)) {
        return false;
      }
      DirectoryEntry otherDir = (DirectoryEntry) other;
      return path.equals(otherDir.path);
    }

    @Override
    public final int hashCode() {
      return path.hashCode();
    }
  }

  /**
   * You can have a path (directory) to a jar file.
   */
  public static final class JarEntry extends ClassPathEntry {
    private String fileName;

    /**
     * Jar Path Entry with the directory and the name of the jar.
     *
     * @param path     The path to the jar.
     * @param fileName The name of the jar.
     */
    public JarEntry(Path path, String fileName) {
      super(path);
      this.fileName = fileName;
    }

    /**
     * Construct a jar entry from a path to a file. Bear in mind it is then difficult to separate
     * the jar file name from the directory it is on since both are just part of the path, so we
     * just
     * assume the file is in the last part of the path.
     *
     * @param path The path to the jar.
     */
    public JarEntry(Path path) {
      super(path);
      // For example, "/lib/a.jar" becomes path "/lib" and fileName "a.jar". After this step,
      // getPath() on a jar entry returns its directory.
      String fileName = this.path.getFileName().toString();
      this.path = this.path.getParent();
      this.fileName = fileName;
    }

    /**
     * Get Jar File name.
     *
     * @return The JAR file name.
     */
    public final String getFileName() {
      return fileName;
    }

    /**
     * Combine path & filename Create a new path equal to directory + '/' + jarFileName.
     *
     * @return newpath Path
     */
    public final Path getFile() {
      return path.resolve(fileName);
    }

    @Override
    public final String toString() {
      return path.toString() + File.separator + fileName;
    }

    @Override
    public final boolean equals(Object other) {
      if (!(other instanceof JarEntry)) {
        return false;
      }
      JarEntry otherJar = (JarEntry) other;
      if (!path.equals(otherJar.path)) {
        return false;
      }
      if (!fileName.equals(otherJar.fileName)) {
        return false;
      }
      return true;
    }

    @Override
    public final int hashCode() {
      // This is consistent with equals, because both use the directory and the file name.
      return path.hashCode() + fileName.hashCode();
    }
  }

  /**
   * Additionally, you can have a directory of jar files in which case you use a wildcard.
   */
  public static final class WildcardEntry extends ClassPathEntry {

    /**
     * Allows us to specify a path including a wildcard for the jar files.
     *
     * @param path Path to directory with wildcard.
     */
    public WildcardEntry(Path path) {
      super(path);
      // Wildcard path part will have been removed by ClassPath.toEntry() before this constructor
    }

    @Override
    public final String toString() {
      return path.toString() + File.separator + "*";
    }

    @Override
    public final boolean equals(Object other) {
      if (!(other instanceof WildcardEntry)) {
        return false;
      }
      WildcardEntry otherWildcard = (WildcardEntry) other;
      return path.equals(otherWildcard.path);
    }

    @Override
    public final int hashCode() {
      // The offset keeps this hash apart from a DirectoryEntry with the same path. equals already
      // tells the two types apart.
      return path.hashCode() + 42;
    }
  }

  /**
   * Create empty ClassPath.
   */
  public ClassPath() {
    this(Collections.emptyList());
  }

  private ClassPath(List<String> entryStrings) {
    // The same list is used as both the full and the application entries, so no entry can be
    // reported missing.
    this(entryStrings, entryStrings);
  }

  /**
   * Construct a ClassPath consisting of the given entries and warn if any of the applicationEntries
   * are not on the classpath.
   *
   * @param entries       Entries to add to the ClassPath.
   * @param applicationEntries Entries that belong to the application.
   */
  public ClassPath(List<String> entries, Collection<String> applicationEntries) {
    // Strings that cannot be turned into a Path map to null and are dropped here.
    this.entries = entries.stream()
        .map(ClassPath::toEntry)
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(ArrayList::new));
    this.applicationEntries = applicationEntries.stream()
        .map(ClassPath::toEntry)
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(HashSet::new));
    warnMissingEntries();
  }

  /**
   * Create a ClassPath from a path string.
   *
   * @param path entries separated by {@link File#pathSeparator}.
   * @return a ClassPath built from the path string.
   */
  public static ClassPath parse(String path) {
    // An empty string splits to [""], which gives one DirectoryEntry for the working directory. An
    // empty part in the middle, as in "a::b", does the same. Trailing empty parts are dropped by
    // split.
    List<String> parts = Arrays.asList(path.split(File.pathSeparator));
    return new ClassPath(parts);
  }

  /**
   * Method to work out what kind of ClassPathEntry thing we are dealing with, just from its path.
   *
   * @param str The classpath ClassPathEntry, as found in the command line.
   * @return the entry, or {@code null} if the string cannot be converted to a path.
   */
  static ClassPathEntry toEntry(String str) {
    // Only "*" on its own or a trailing separator plus "*" counts as a wildcard. "lib*" is treated
    // as a directory.
    if (!str.endsWith(File.separator + "*") // e.g. "/path/to/lib/*"
        && !str.equals("*")) {              // e.g. "*"
      try {
        final Path path = Paths.get(str);
        // The extension test is case-sensitive, so "A.JAR" becomes a DirectoryEntry.
        if (str.endsWith(".jar") || str.endsWith(".jmod")) {
          return new JarEntry(path);
        }
        return new DirectoryEntry(path);
      } catch (InvalidPathException e) {
        // If it cannot be converted to a path, assume it is not of interest
        return null;
      }
    }
    // Wildcarded directory
    String dir = str.substring(0, str.lastIndexOf('*'));
    try {
      return new WildcardEntry(Paths.get(dir));
    } catch (InvalidPathException e) {
      // If it cannot be converted to a path, assume it is not of interest
      return null;
    }
  }

  /**
   * Method to check that all the Entries are actually on the classpath. If not, warn.
   */
  private void warnMissingEntries() {

    // The set difference below is only needed to produce warnings.
    if (!log.isWarnEnabled()) {
      return;
    }

    // The missing entries are the application entries that appear nowhere in the full list.
    Set<ClassPathEntry> missingEntries = new HashSet<>(applicationEntries);
    for (ClassPathEntry e : entries) {
      missingEntries.remove(e);
    }
    if (!missingEntries.isEmpty()) {
      log.warn("The following entries are defined as part of the application but "
          + "do not occur on the full classpath: ");
      for (ClassPathEntry missingEntry : missingEntries) {
        log.warn("  " + missingEntry);
      }
    }
  }

  /**
   * Get Classpath size.
   *
   * @return Classpath size.
   */
  public final int size() {
    return entries.size();
  }

  /**
   * Method to return the entries to the classpath.
   *
   * @return Class path entries.
   */
  public final List<ClassPathEntry> getEntries() {
    return Collections.unmodifiableList(entries);
  }

  /**
   * Method to check whether or not an entry is on the classpath.
   *
   * @param entry A classpath entry.
   * @return True if the entry is on the classpath.
   */
  public final boolean contains(ClassPathEntry entry) {
    // Only application entries are checked here, not the full classpath.
    return applicationEntries.contains(entry);
  }

  /**
   * Like {@link #contains(ClassPathEntry)}, but a {@link JarEntry} is also found when a
   * wildcard entry covers the directory it is in.
   *
   * @param entry entry to check
   * @return is the entry on the classpath
   */
  public final boolean isOnClasspath(ClassPathEntry entry) {
    if (contains(entry)) {
      return true;
    }
    if (!(entry instanceof JarEntry)) {
      return false;
    }
    final Path jarDirectory = entry.getPath();
    for (ClassPathEntry e : applicationEntries) {
      if (e instanceof WildcardEntry && jarDirectory.equals(e.getPath())) {
        return true;
      }
    }
    return false;
  }

  private List<ClassPathEntry> expandWildcards() {
    List<ClassPathEntry> expandedEntries = new ArrayList<>();
    for (ClassPathEntry entry : entries) {
      if (entry instanceof WildcardEntry) {
        WildcardEntry wildcardEntry = (WildcardEntry) entry;
        File dir = wildcardEntry.path.toFile();
        // This match ignores case, unlike toEntry. listFiles returns null when the path is not a
        // readable directory, and it gives no order guarantee for the jars.
        File[] jars = dir.listFiles(
            (file, name) -> name.toLowerCase().endsWith(".jar"));
        // A directory that does not exist contributes no jars
        if (jars != null) {
          expandedEntries.addAll(Arrays.stream(jars)
              .map(f -> new JarEntry(f.toPath()))
              .collect(Collectors.toList()));
        }
      } else {
        expandedEntries.add(entry);
      }
    }
    return expandedEntries;
  }

  /**
   * Method returns a list of URL objects, used by URLClassLoader. Wildcard entries are expanded
   * to the jar files in their directory.
   *
   * @return URL list containing the entries on the classpath.
   * @throws MalformedURLException if a classpath entry cannot be converted into a valid URL.
   */
  public final List<URL> toUrls() throws MalformedURLException {
    List<URL> urlList = new ArrayList<>();
    for (ClassPathEntry entry : expandWildcards()) {
      // Wildcards are already expanded at this point, so no "*" reaches a URL. File.toURI adds a
      // trailing "/" only for a directory that exists. URLClassLoader treats URLs without that
      // slash as jars.
      urlList.add(new File(entry.toString()).toURI().toURL());
    }
    return urlList;
  }

  /**
   * Method to produce a list of entity strings.
   *
   * @return A list of entity strings.
   */
  public final List<String> getEntryStrings() {
    return entries.stream()
        .map(Object::toString)
        .collect(Collectors.toList());
  }

  /**
   * Join all entries into a path string.
   *
   * @return A path string.
   */
  public final String asPathString() {
    return String.join(File.pathSeparator, getEntryStrings());
  }

  /**
   * Return a path-like string of only unique paths.
   *
   * @return A path-like String of unique paths.
   */
  public final String asUniqueSetString() {
    // The strings are collected into a set, so the order of the result is not defined.
    return String.join(
        File.pathSeparator,
        applicationEntries
            .stream()
            .map(Object::toString)
            .collect(Collectors.toSet())
    );
  }

  @Override
  public String toString() {
    List<String> lines = new ArrayList<>();
    for (ClassPathEntry entry : entries) {
      // "(a)" marks entries that belong to the application, directly or through a covering
      // wildcard. "(-)" marks all other entries.
      if (isOnClasspath(entry)) {
        lines.add("(a) " + entry.toString());
      } else {
        lines.add("(-) " + entry.toString());
      }
    }
    return String.join(System.lineSeparator(), lines);
  }
}
