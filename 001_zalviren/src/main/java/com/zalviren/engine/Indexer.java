package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.util.ThrowingSupplier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.InotifyWatchLimitMessage;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

/**
 * Indexer interface.
 */
public interface Indexer extends Closeable {
  /**
   * Create new indexer using factory.
   *
   * @return new indexer
   */
  @SneakyThrows
  static Indexer create() {
    // Callers of create get either a new indexer or an exception; the factory is consulted on
    // every call.
    try {
      return IndexerFactory.getFactory().apply();
    } catch (final IOException e) {
      // An IOException whose message mentions inotify becomes a BaseException carrying the
      // watch-limit message. The message is checked for null first, and other IOExceptions are
      // rethrown unchanged through @SneakyThrows.
      if (e.getMessage() != null && e.getMessage().contains("inotify")) {
        throw new BaseException(new InotifyWatchLimitMessage(e));
      }
      throw e;
    }
  }

  final class IndexerFactory {
    /**
     * Defaults to InstanceCache::new. setFactory replaces it for every later create call in the
     * process.
     */
    private static ThrowingSupplier<Indexer, IOException> factory = InstanceCache::new;

    public static ThrowingSupplier<Indexer, IOException> getFactory() {
      return factory;
    }

    public static void setFactory(final ThrowingSupplier<Indexer, IOException> factoryArg) {
      factory = factoryArg;
    }
  }

  /**
   * Index classpath asynchronously.
   *
   * @param sourcePath source path
   * @param classPath class path
   * @param methodSpec method specifications
   * @return future of class info index
   */
  Future<? extends ClassInfoIndex> indexAsync(
      String sourcePath, Classpath classPath, MethodSpecification methodSpec);

  /**
   * Close indexer.
   */
  @Override
  void close();
}
