/*
 * Starts the analyzer service process. main sets the phase, logs the heap size, and switches off
 * the logging and environment settings. It then passes the arguments to ServerLauncher.run, and
 * the int that run returns becomes the process exit code. createServer is the hook that builds an
 * AnalyzerServiceImpl from the parsed options and the monitoring client.
 */
package com.zalviren.cover.service.analyzer;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.commons.console.EnvironmentSetup;
import com.zalviren.cover.commons.system.ExceptionLogger;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.service.analyzer.rpc.AnalyzerServiceImpl;
import com.zalviren.cover.service.client.MonitoringClient;
import com.zalviren.cover.service.server.ServerControl;
import com.zalviren.cover.service.server.ServerLauncher;
import com.zalviren.cover.service.server.ServerOptions;

import java.util.Arrays;

import org.slf4j.Logger;

public class Main extends ServerLauncher  {

  private static final Logger logger = LogConfig.getLoggerFor(Main.class);

    @Override
    protected final String getServiceName() {
      return "analyzer";
    }

  /**
   * Entry point for running this service.
   *
   * @param args command line arguments
   */
  @SuppressWarnings("PMD.UseVarargs")
  public static void main(String[] args) {
    GeneratorUtils.setPhase(Phase.CREATING_PHASE);
    final long maxHeapSize = Runtime.getRuntime().maxMemory();
    // Divides bytes by 1024 twice, so a 536870912-byte max heap logs as 512. Integer division
    // drops any remainder.
    logger.debug("Service heap size: {} MB", maxHeapSize / 1024L / 1024L);
    ExceptionLogger.buildCommandLine("java", true, Arrays.asList(args));
    LogConfig.disableLogbackConfig();
    EnvironmentSetup.disableLoggingSystem();
    EnvironmentSetup.disableHeadless();

    final Main main = new Main();

    // System.exit ends the JVM with the code from run, so nothing runs after this line.
    System.exit(main.run(args, new ServerOptions()));
  }

  @Override
  protected final ServerControl createServer(ServerOptions options,
                                             MonitoringClient monitoringClient) {
    return new AnalyzerServiceImpl(options, monitoringClient);
  }
}
