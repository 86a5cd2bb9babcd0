/*
 * Declares the single operation that produces a test source file for a test case and returns its
 * path. Its inputs are the sandbox holder, source root, backups, framework versions, combiner
 * settings, filter and extra mock names; being functional, it can be given as a lambda.
 */
package com.zalviren.cover.driver.generation;

import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.util.Streams;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.filter.TestFilter;
import com.zalviren.tir.TestCase;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/** A generic interface for test generators. */
@FunctionalInterface
public interface TestGenerator {
  /**
   * In the shown implementation, failures surface as a BaseException, and the returned path is the
   * target file under javaSource.
   */
  Path generate(
      TestCase combinerInput,
      Set<Path> libJars,
      Streams params,
      SandboxHolder sandboxHolder,
      Path javaSource,
      FileBackups backups,
      ClassUnderTest classUnderTest,
      JUnitVersion junitVersion,
      MockitoVersion mockitoVersion,
      CombinerEnvironment combinerConfig,
      Path coverageFile,
      TestGenerationListener listener,
      TestFilter testFilter,
      List<String> extraSafeMocks);
}
