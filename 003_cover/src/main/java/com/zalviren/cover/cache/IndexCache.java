/*
 * Keeps one IndexManager per IndexKey in a concurrent map and builds each manager lazily from two
 * injected functions: one resolves the index directory for a key, and the other supplies an Action
 * whose classpath and dependency entries become the manager's ClassPath. Callers obtain managers
 * through getOrCreate, get or register, and the last of these takes the directory from its
 * argument instead of the resolver. Managers leave the map through remove, delete, replace or
 * close, and a manager is closed whenever it is dropped this way. Only delete also removes the
 * index directory from disk.
 */
package com.zalviren.cover.cache;

import com.zalviren.cover.api.Action;
import com.zalviren.cover.support.ClassPath;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.index.IndexChange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class IndexCache implements AutoCloseable {

  private static final Logger logger = LogSupport.getLogger(IndexCache.class);
  private final Function<IndexKey, Action> classpathProvider;
  private final Function<IndexKey, Path> directoryResolver;
  /**
   * A ConcurrentHashMap, so computeIfAbsent applies the creation function at most once per absent
   * key even under concurrent callers; null keys are rejected.
   */
  private final Map<IndexKey, IndexManager> indexes;

  public IndexCache(
      final Function<IndexKey, Action> classpathProvider,
      final Function<IndexKey, Path> directoryResolver) {
    this.classpathProvider = classpathProvider;
    this.directoryResolver = directoryResolver;
    indexes = new ConcurrentHashMap<>();
  }

  @Override
  public void close() {
    // closeQuietly swallows each failure, so one manager that cannot close does not stop the
    // others from being closed before the map is cleared.
    indexes.values().forEach(IndexCache::closeQuietly);
    indexes.clear();
  }

  /**
   * An unknown key is a no-op. The index directory stays on disk, unlike in delete.
   */
  public void remove(final IndexKey indexKey) {
    final IndexManager index = indexes.remove(indexKey);
    if (index != null) {
      closeQuietly(index);
    }
  }

  /**
   * Any Exception from close is caught here and not rethrown.
   */
  private static void closeQuietly(final IndexManager index) {
    try {
      index.close();
    } catch (final Exception e) {
      final String message = Messages.exceptions_failed_to_close_index;
    }
  }

  private IndexManager createIndex(final IndexKey indexKey, final URI indexUri) {
    return new IndexManager(createClasspath(indexKey), indexUri);
  }

  /**
   * Asks the provider again on every call, so updateClasspath picks up the entries current at that
   * moment rather than those seen at creation.
   */
  private ClassPath createClasspath(final IndexKey key) {
    final Action action = classpathProvider.apply(key);
    return new ClassPath(action.getClasspathEntries(), action.getDependencyEntries());
  }

  /**
   * Builds a new map from the current entries, so later changes to the cache are not reflected in
   * the returned map.
   */
  public final Map<IndexKey, URI> getIndexUris() {
    return indexes.entrySet().stream().map(entry -> new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().indexUri))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public final IndexManager getOrCreate(final IndexKey key, final IndexChange entry) {
    // The directory is resolved on every call, but it is used only when the key is absent and a
    // new manager has to be built.
    final Path directory = directoryResolver.apply(key);
    final IndexManager result =
        indexes.computeIfAbsent(key, indexKey -> createIndex(indexKey, directory.toUri()));

    // A null entry skips the update, which is how get returns a manager without changing its
    // index.
    if (entry != null) {
      result.addEntry(entry);
    }
    return result;
  }

  public final IndexManager get(final IndexKey key) {
    return getOrCreate(key, null);
  }

  /**
   * If the key is already present, the given path is ignored and the existing manager keeps its
   * directory.
   */
  public final void register(final IndexKey key, final Path path) {
    final URI uri = path.toUri();
    indexes.computeIfAbsent(key, indexKey -> createIndex(indexKey, uri));
  }

  /**
   * The manager is taken out of the map first, then closed, and only then is its directory
   * deleted; an IOException from either step is caught and not rethrown.
   */
  public final void delete(final IndexKey key) {
    final IndexManager manager = indexes.remove(key);

    if (manager != null) {
      final File directory = Paths.get(manager.indexUri).toFile();
      try {
        manager.close();
        FileUtils.deleteDirectory(directory);
      } catch (final IOException e) {
        final String message = Messages.exceptions_failed_to_delete_index;
      }
    }
  }

  public final void replace(final String sourceId, final IndexKey targetKey) {
    // The source key is built from sourceId and the directory decoded from the target's Project
    // URI, so both keys refer to the same project.
    final Path targetDirectory = Paths.get(URI.create(targetKey.Project));
    final IndexKey sourceKey = new IndexKey(sourceId, targetDirectory);

    // Moves the source manager under targetKey. If no source exists, targetKey is removed. A
    // manager previously under targetKey is replaced and closed.
    final IndexManager source = indexes.remove(sourceKey);
    final IndexManager previous =
        source == null ? indexes.remove(targetKey) : indexes.put(targetKey, source);
    // This guards against closing the manager that has just been put under targetKey.
    if (previous != null && previous != source) {
      closeQuietly(previous);
    }
  }

  /**
   * The key must already be registered, because get returns null for an absent key and
   * setClasspath would then be called on null.
   */
  public final void updateClasspath(final IndexKey indexkey) {
    final IndexManager index = indexes.get(indexkey);

    index.setClasspath(createClasspath(indexkey));
  }
}
