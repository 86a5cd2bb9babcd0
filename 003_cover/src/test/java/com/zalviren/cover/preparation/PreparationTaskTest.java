package com.zalviren.cover.preparation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.api.Action;
import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.api.BuildException;
import com.zalviren.cover.api.CoverageException;
import com.zalviren.cover.api.CoverageProviderResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class PreparationTaskTest {

  @Test
  void runsTheCallbackThenCollectsCoverage() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      List<String> steps = new ArrayList<>();
      CoverageProviderResult coverage = new CoverageProviderResult(Map.of("a.B", 3));
      PreparationTask task = new PreparationTask(executor, new Analysis(List.of("project"), true),
          () -> {
            steps.add("coverage");
            return coverage;
          },
          new Action() {
            @Override
            public void execute() {
              steps.add("build");
            }

            @Override
            public List<String> getClasspathEntries() {
              return List.of();
            }

            @Override
            public Collection<String> getDependencyEntries() {
              return List.of();
            }
          });

      assertSame(coverage, task.run());
      assertEquals(List.of("build", "coverage"), steps);

      CoverageException failure = new CoverageException("no report", null);
      PreparationTask failing = new PreparationTask(executor, new Analysis(List.of("project"), true),
          () -> {
            throw failure;
          }, null);
      BuildException thrown = assertThrows(BuildException.class, failing::run);
      assertSame(failure, thrown.getCause());
    } finally {
      executor.shutdownNow();
    }
  }
}
