package com.zalviren.index;

import com.zalviren.cover.support.ClassPath;
import com.zalviren.index.lookup.IndexEntry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Indexes the classes of a class path into a directory: startUpdate scans every entry on a
 * background thread, applies the changes added meanwhile and writes the index file; the store then
 * answers lookups. Changes added after the update are applied to the store at once.
 */
public class IndexUpdater {

  /**
   * The file in the index directory that lists each class and its class path entry, one a line.
   */
  public static final String INDEX_FILE = "classes.idx";

  private final File directory;
  private final Map<String, IndexEntry> store = new ConcurrentHashMap<>();
  private final List<IndexChange> pending = new ArrayList<>();
  private final CompletableFuture<Void> completion = new CompletableFuture<>();
  private volatile ClassPath classPath;
  private Thread worker;

  public IndexUpdater(ClassPath classPath, File directory) {
    this.classPath = classPath;
    this.directory = directory;
  }

  public final Map<String, IndexEntry> getStore() {
    return Collections.unmodifiableMap(store);
  }

  public final void setClasspath(ClassPath classPath) {
    this.classPath = classPath;
  }

  public final synchronized void addChange(IndexChange change) {
    if (completion.isDone()) {
      apply(store, change);
    } else {
      pending.add(change);
    }
  }

  /**
   * Starts the update unless one was started before or the updater is closed.
   */
  public final synchronized void startUpdate() {
    if (worker != null || completion.isDone()) {
      return;
    }
    worker = new Thread(this::update, "index-update " + directory.getName());
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Blocks until the update has completed.
   *
   * @throws IndexClosedException when the updater was closed first
   * @throws UncheckedIOException when the class path or the index directory cannot be read or
   *     written
   */
  public final void awaitCompletion() throws IndexClosedException {
    try {
      completion.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IndexClosedException("Interrupted while waiting for the index " + directory);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof IndexClosedException) {
        throw (IndexClosedException) e.getCause();
      }
      throw (UncheckedIOException) e.getCause();
    }
  }

  /**
   * Stops a running update; waiting callers get IndexClosedException.
   */
  public final synchronized void close() {
    completion.completeExceptionally(new IndexClosedException("Index closed: " + directory));
    if (worker != null) {
      worker.interrupt();
    }
  }

  private void update() {
    try {
      Map<String, IndexEntry> scanned = new TreeMap<>();
      for (ClassPath.ClassPathEntry entry : classPath.getEntries()) {
        scan(entry, scanned);
      }
      synchronized (this) {
        pending.forEach(change -> apply(scanned, change));
        pending.clear();
        write(scanned);
        store.clear();
        store.putAll(scanned);
        completion.complete(null);
      }
    } catch (IOException e) {
      completion.completeExceptionally(new UncheckedIOException(e));
    } catch (UncheckedIOException e) {
      completion.completeExceptionally(e);
    }
  }

  private static void apply(Map<String, IndexEntry> index, IndexChange change) {
    if (change.location == null) {
      index.remove(change.className);
    } else {
      index.put(change.className, new IndexEntry(change.className, change.location));
    }
  }

  private static void scan(ClassPath.ClassPathEntry entry, Map<String, IndexEntry> index)
      throws IOException {
    if (entry instanceof ClassPath.JarEntry) {
      scanJar(((ClassPath.JarEntry) entry).getFile(), index);
    } else if (entry instanceof ClassPath.WildcardEntry) {
      if (Files.isDirectory(entry.getPath())) {
        try (Stream<Path> files = Files.list(entry.getPath())) {
          for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).collect(Collectors.toList())) {
            scanJar(jar, index);
          }
        }
      }
    } else if (Files.isDirectory(entry.getPath())) {
      Path root = entry.getPath();
      try (Stream<Path> files = Files.walk(root)) {
        files.filter(f -> f.toString().endsWith(".class"))
            .forEach(f -> add(index, root.relativize(f).toString().replace(File.separatorChar, '/'), root));
      }
    }
  }

  private static void scanJar(Path jar, Map<String, IndexEntry> index) throws IOException {
    if (!Files.isRegularFile(jar)) {
      return;
    }
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      zip.stream()
          .filter(e -> e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/"))
          .forEach(e -> add(index, e.getName(), jar));
    }
  }

  /**
   * The first entry holding a class wins, as in class loading.
   */
  private static void add(Map<String, IndexEntry> index, String classFile, Path location) {
    String className = classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
    if (!className.endsWith("module-info") && !className.endsWith("package-info")) {
      index.putIfAbsent(className, new IndexEntry(className, location));
    }
  }

  private void write(Map<String, IndexEntry> index) {
    try {
      Files.createDirectories(directory.toPath());
      Files.write(directory.toPath().resolve(INDEX_FILE), index.values().stream()
          .map(e -> e.className + "\t" + e.location)
          .collect(Collectors.toList()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
