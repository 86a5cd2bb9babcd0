package com.zalviren.index;

import com.zalviren.cover.api.Action;
import com.zalviren.cover.cache.IndexCache;
import com.zalviren.cover.cache.IndexKey;
import com.zalviren.cover.cache.IndexManager;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Loads the class index of a project's module for a generation run: one index per project, kept by
 * an {@link IndexCache} in a directory of its own until the loader is closed.
 */
public final class IndexLoader implements AutoCloseable {

  /** The name the index of a project is kept under. */
  private static final String INDEX_NAME = "classes";

  private final Path directory;
  private final Map<IndexKey, Classpath> classpaths = new ConcurrentHashMap<>();
  private final IndexCache cache;

  private IndexLoader(final Path directory) {
    this.directory = directory;
    cache = new IndexCache(this::classpathAction, key -> createDirectory());
  }

  /**
   * Opens a loader whose indexes live in a new temporary directory.
   *
   * @return the loader
   * @throws IOException when the directory cannot be made
   */
  public static IndexLoader open() throws IOException {
    return new IndexLoader(Files.createTempDirectory("zalviren-index"));
  }

  /**
   * Starts indexing the class path of a project and gives the member matcher over that index at
   * once; its look-ups wait for the index.
   *
   * @param projectUri the URI of the project file
   * @param classpath the module's class path
   * @param observerMethods the method prefixes that are not observers; the look-ups of a run do
   *     not ask for observers
   * @return the member matcher of the project
   */
  public Future<ReportingMemberMatcher> load(
      final String projectUri, final Classpath classpath, final MethodSpecification observerMethods) {
    final IndexKey key = new IndexKey(INDEX_NAME, Paths.get(URI.create(projectUri)));
    // the cache asks for the class path when it makes the project's index
    classpaths.put(key, classpath);
    final IndexManager index = cache.get(key);
    return CompletableFuture.completedFuture(new ReportingMemberMatcher(index, index.startUpdate()));
  }

  /** Closes the indexes and deletes their directory. */
  @Override
  public void close() {
    cache.close();
    FileUtils.deleteQuietly(directory.toFile());
  }

  private Action classpathAction(final IndexKey key) {
    final Classpath classpath = classpaths.get(key);
    return new Action() {
      @Override
      public void execute() {
      }

      @Override
      public List<String> getClasspathEntries() {
        return classpath.stream().map(Path::toString).collect(Collectors.toList());
      }

      @Override
      public Collection<String> getDependencyEntries() {
        return classpath.stream().filter(classpath::isCodeUnderTest).map(Path::toString)
            .collect(Collectors.toList());
      }
    };
  }

  private Path createDirectory() {
    try {
      return Files.createTempDirectory(directory, "project");
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
