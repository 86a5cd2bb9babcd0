package com.zalviren.cover.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.cover.api.Action;
import com.zalviren.index.IndexChange;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexCacheTest {

  /** A built project whose class path is one directory of classes. */
  private static Action project(Path classes) {
    return new Action() {
      @Override
      public void execute() {}

      @Override
      public List<String> getClasspathEntries() {
        return List.of(classes.toString());
      }

      @Override
      public Collection<String> getDependencyEntries() {
        return List.of(classes.toString());
      }
    };
  }

  @Test
  void sameIndexForOneProjectAndANewOneAfterAChange(@TempDir Path tmp) throws Exception {
    Path classes = Files.createDirectories(tmp.resolve("classes/p")).getParent();
    Files.write(classes.resolve("p/A.class"), new byte[0]);
    ClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, null);
    IndexKey key = new IndexKey("app", tmp);

    try (IndexCache cache = new IndexCache(k -> project(classes), k -> tmp.resolve("index-" + k.Name))) {
      IndexManager index = cache.get(key);
      assertSame(index, cache.get(key));
      // nothing to look up before the update
      assertEquals(Optional.empty(), index.lookupClass("p.A", loader));

      assertEquals(tmp.resolve("index-app"), index.startUpdate().get());
      assertEquals(classes, index.lookupClass("p.A", loader).get().location);
      assertNull(index.lookupClass("p.B", loader).get().location);
      assertSame(index, cache.get(key));

      // the project changes: a class is added, one is reported removed, and the index is made anew
      Files.write(classes.resolve("p/B.class"), new byte[0]);
      cache.delete(key);
      assertFalse(Files.exists(tmp.resolve("index-app")));
      IndexManager rebuilt = cache.getOrCreate(key, new IndexChange("p.A", null));
      assertNotSame(index, rebuilt);
      rebuilt.startUpdate().get();
      assertEquals(classes, rebuilt.lookupClass("p.B", loader).get().location);
      assertNull(rebuilt.lookupClass("p.A", loader).get().location);
    }
  }
}
