/*
 * Launches the assertion-suggestion service process: main logs its arguments, adjusts logging and
 * headless system settings, then passes the arguments with default ServiceArguments to the
 * inherited runServer and exits with its result. The overrides give the ServerLauncher base class
 * the service name and an AssertionServer built from the settings.
 */
package com.zalviren.cover.service.assertion;

import com.zalviren.cover.commons.io.SystemPropertyOverride;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.service.assertion.bridge.AssertionServer;
import com.zalviren.cover.service.client.AnalyzerClient;
import com.zalviren.cover.service.server.ManagedServer;
import com.zalviren.cover.service.server.ServerLauncher;
import com.zalviren.cover.service.server.ServiceArguments;

import java.util.Arrays;

import org.slf4j.Logger;

public class Main extends ServerLauncher {

  /**
   * Logs under the AssertionServer class rather than Main, so startup messages share that logger.
   */
  private static final Logger LOGGER =
      LogSupport.getLogger(AssertionServer.class);

  @Override
  protected final String getServiceName() {
    return "assertion-suggestion";
  }

  public static void main(String[] args) {
    LOGGER.info("Starting server with args: {}", Arrays.toString(args));
    // These three settings are applied before runServer is called, so they are already in effect
    // when the server code runs.
    LogSupport.disableConfigurationFile();
    SystemPropertyOverride.suppressLoggingSystem();
    SystemPropertyOverride.enableHeadless();
    // The process exit status is the value runServer returns for these arguments and default
    // settings; System.exit also ends the JVM regardless of other running threads.
    System.exit(new Main().runServer(args, new ServiceArguments()));
  }

  @Override
  protected final ManagedServer createServer(ServiceArguments settings, AnalyzerClient monitor) {
    // Only the lifespan from the settings reaches the server; the monitor argument is not passed
    // on.
    return new AssertionServer(settings.getServiceLifespan());
  }
}
