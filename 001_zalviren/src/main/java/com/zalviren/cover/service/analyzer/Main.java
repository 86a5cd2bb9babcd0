package com.zalviren.cover.service.analyzer;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.commons.io.SystemPropertyOverride;
import com.zalviren.cover.commons.system.DiagnosticLogger;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.service.client.AnalyzerClient;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerServer;
import com.zalviren.cover.service.server.ManagedServer;
import com.zalviren.cover.service.server.ServerLauncher;
import com.zalviren.cover.service.server.ServiceArguments;

import java.util.Arrays;

import org.slf4j.Logger;

/** Main driver class for launching the analyzer server. */
public class Main extends ServerLauncher {
  private static final Logger logger = LogSupport.getLogger(Main.class);

  /**
   * Get the name of the service.
   *
   * @return the name of the service as a string.
   */
  @Override
  protected final String getServiceName() {
    return "analyzer";
  }

  /**
   * Main entry point of the analyzer server.
   *
   * @param argv the command line arguments.
   */
  public static void main(String[] argv) {
    // The phase is set before any other start-up work, so everything that follows sees it.
    ClassExclusions.setPhase(Phase.CREATING_PHASE);
    // maxMemory is in bytes, so dividing by 1048576 gives MiB; for example 2147483648 bytes logs
    // as 2048.
    logger.debug("Service heap size: {} MB", Runtime.getRuntime().maxMemory() / (1024 * 1024));
    DiagnosticLogger.jvmCommandLine("java", true, Arrays.asList(argv));
    // The logging and headless overrides must be in place before runServer, so the server and
    // everything it loads start with them.
    LogSupport.disableConfigurationFile();
    SystemPropertyOverride.suppressLoggingSystem();
    SystemPropertyOverride.enableHeadless();
    // The process exit code is whatever runServer returns. System.exit ends the JVM even if
    // non-daemon threads are still running.
    System.exit(new Main().runServer(argv, new ServiceArguments()));
  }

  /**
   * Constructs the specific implementation of the server.
   *
   * @param args the arguments.
   * @param clientMessaging the actual client.
   * @return the concrete service specific server.
   */
  @Override
  protected final ManagedServer createServer(ServiceArguments args, AnalyzerClient clientMessaging) {
    return new AnalyzerServer(args, clientMessaging);
  }
}
