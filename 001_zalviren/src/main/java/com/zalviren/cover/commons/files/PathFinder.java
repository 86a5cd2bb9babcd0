package com.zalviren.cover.commons.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Recursive search under a root directory for file(s) which names the
 * pattern accepts. 
 */
public class PathFinder {
  private final Pattern pattern;

  /**
   * Construct a PathFinder which can find files which match the
   * given regular expression pattern with their simple file names.
   */
  public PathFinder(Pattern pattern) {
    // The assert only runs when assertions are enabled. Otherwise a null pattern is accepted here
    // and fails later in find.
    assert (pattern != null) : "null pattern not allowed";
    this.pattern = pattern;
  }

  /**
   * Run a search under root for file(s) which names the pattern accepts.
   *
   * @param root Path where the search starts.
   * @return list of paths for each matching file.
   */
  public final List<Path> find(final Path root) {
    // A null root gives an empty list rather than an exception, and so does an IOException when
    // the walk starts.
    if (root == null) {
      return Collections.emptyList();
    }
    // try-with-resources closes the directory handles held by the walk. Only the simple file name
    // must match, and it must match in full. Sorting by Path gives a stable order.
    try (final Stream<Path> paths = Files.walk(root)) {
      return paths.filter(Files::isRegularFile)
          .filter(f -> pattern.matcher(f.getFileName().toString()).matches()).sorted()
          .collect(Collectors.toList());
    } catch (IOException e) {
      return Collections.emptyList();
    }
  }
}
