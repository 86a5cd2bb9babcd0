package com.zalviren.cover.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.combiner.code.TestCode;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.InsertTestMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A combined test class is written into the project's test sources as the existing-file setting
 * says.
 */
class ExistingFileTestWriterTest {

  private static final String FIRST = "package a;\n\npublic class FooTest {\n  @Test void one() {}\n}\n";
  private static final String BOTH =
      "package a;\n\npublic class FooTest {\n  @Test void one() {}\n\n  @Test void two() {}\n}\n";

  private static TestCode code(String source) {
    return new TestCode(source, Collections.emptyList());
  }

  @Test
  void writesANewTestFileThenPatchesTheExistingOne(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("src/test/java/a/FooTest.java");
    ExistingFileTestWriter writer = new ExistingFileTestWriter(ExistingFileBehavior.REPLACE);

    writer.write(Collections.emptySet(), code(FIRST), file, false);
    assertEquals(FIRST, new String(Files.readAllBytes(file)));

    // a known test file is patched into the combined class, whatever the setting
    writer.write(Set.of(file), code(BOTH), file, true);
    assertEquals(BOTH, new String(Files.readAllBytes(file)));
  }

  @Test
  void noopWritesNothingAndAMergeIntoAMissingFileFails(@TempDir Path dir) {
    Path file = dir.resolve("FooTest.java");
    new ExistingFileTestWriter(ExistingFileBehavior.NOOP).write(Set.of(file), code(FIRST), file, true);
    assertFalse(Files.exists(file));

    BaseException e = assertThrows(BaseException.class,
        () -> new ExistingFileTestWriter(ExistingFileBehavior.MERGE)
            .write(Collections.emptySet(), code(FIRST), file, true));
    assertInstanceOf(InsertTestMessage.class, e.getBaseMessage());
  }
}
