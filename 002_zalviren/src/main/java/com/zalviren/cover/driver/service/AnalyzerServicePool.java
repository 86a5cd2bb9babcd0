/*
 * Keeps at most one analyzer service launcher, built from fixed paths and the session settings.
 * acquire hands out the current launcher and counts each hand-out, closing and recreating it once
 * the count reaches the restart frequency. closeService shuts it down and resets the count.
 * createService always starts a fresh one.
 */
package com.zalviren.cover.driver.service;

import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.service.Launcher;
import com.zalviren.cover.service.ServiceLauncher;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.AnalyzerServiceDefinition;

import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;

/**
 * The pool class to manage a dbc-analyzer service.
 * Only one service is held at a time; it is restarted after a configured number of uses.
 */
public class AnalyzerServicePool {
  private static final Logger LOGGER = LogConfig.getLoggerFor(AnalyzerServicePool.class);

  /** The timeout period passed to the analyzer service. */
  private static final Duration TIMEOUT = Duration.ofMinutes(5);

  private final Path javaExecutable;
  private final Path jarPath;
  private final Path isolationLayerPath;
  private final Path javaAgentPath;
  private final AnalysisSession configuration;

  /**
   * Null while no service is running.
   */
  private Launcher<AnalyzerService> service = null;

  /**
   * Taken from the session configuration by the public constructor and checked to be at least 1.
   */
  private final int restartFrequency;
  /**
   * Number of hand-outs of the current launcher, including the one from its creation.
   */
  private int reuseCount;

  public AnalyzerServicePool(
      Path javaExecutable,
      Path jarPath,
      Path isolationLayerPath,
      Path javaAgentPath,
      AnalysisSession configuration) {
    this(
        javaExecutable,
        jarPath,
        isolationLayerPath,
        javaAgentPath,
        configuration,
        configuration
            .getConfiguration()
            .getAnalyzerServiceRestartFrequency());
  }

  private AnalyzerServicePool(
      Path javaExecutable,
      Path jarPath,
      Path isolationLayerPath,
      Path javaAgentPath,
      AnalysisSession configuration,
      int numReuseAllowed) {
    if (numReuseAllowed <= 0) {
      throw new IllegalArgumentException("Number of reuse allowed should be at least 1");
    }
    this.javaExecutable = javaExecutable;
    this.jarPath = jarPath;
    this.isolationLayerPath = isolationLayerPath;
    this.javaAgentPath = javaAgentPath;
    this.configuration = configuration;
    this.restartFrequency =
        numReuseAllowed;
  }

  /**
   * With a frequency of 3, creation sets the count to 1 and the next two calls raise it to 3; the
   * call after that closes the launcher and creates a new one. idleTimeout matters only when a
   * launcher is created.
   */
  public final Launcher<AnalyzerService> acquire(Duration idleTimeout) {
    if (reuseCount >= restartFrequency) {
      // A restart of dbc-analyzer service is needed.
      Integer.valueOf(reuseCount);
      closeService();
    }
    if (service == null) {
      return createService(idleTimeout);
    } else {
      reuseCount++;
      return service;
    }
  }

  /**
   * With no service running it does nothing and returns false.
   */
  public final boolean closeService() {
    if (service != null) {
      service.close();
      service = null;
      reuseCount = 0;
      return true;
    }
    return false;
  }

  /**
   * Closes any current launcher first, so the pool never holds two. Optional paths and session
   * settings are set only when present, and the index service is turned on only once analysis is
   * done. The count starts at 1 because the caller receives this launcher.
   */
  public final Launcher<AnalyzerService> createService(Duration idleTimeout) {
    closeService();
    AnalyzerServiceDefinition build =
        new AnalyzerServiceDefinition(configuration.getWorkingDirectory());
    // isolationLayerPath must not be null here, unlike jarPath and javaAgentPath, which are
    // checked below.
    build
        .setEnabled(false)
        .setLifespan(idleTimeout)
        .setTimeout(TIMEOUT)
        .setJavaExecutable(javaExecutable)
        .setIsolationLayerPath(isolationLayerPath.toString());
    if (jarPath != null) {
      build.setJarPath(jarPath.toString());
    }
    if (javaAgentPath != null) {
      build.setJavaAgentPath(javaAgentPath.toString());
    }
    if (configuration.getSystemPropertyArgs() != null) {
      build.setJvmArguments(configuration.getSystemPropertyArgs());
    }
    if (configuration.isAnalysisDone()) {
      build.setIndexServiceEnabled(true);
    }
    if (configuration.getEnvironmentVariables() != null) {
      build.setEnvironmentVariables(configuration.getEnvironmentVariables());
    }
    build.setPropagateEnvironment(configuration.isSystemEnvironmentIncluded());
    service = ServiceLauncher.create(build);
    reuseCount = 1;
    return service;
  }
}
