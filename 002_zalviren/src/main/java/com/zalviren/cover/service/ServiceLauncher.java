/*
 * Launches a service as a child JVM and hands back a connected client. A monitoring server is
 * started first and its port goes on the child's command line; the launcher then polls until the
 * child reports its own listening port back, connects a client to that port and polls again until
 * the client is ready. Failures become BaseExceptions carrying environment messages, and
 * acquireClient retries the whole start-up up to three times. The fields client, process, logFile
 * and monitoringServer hold the state of the current attempt; shutdown releases them and sets each
 * to null, and each failure path dumps the child's output before cleaning up.
 */
package com.zalviren.cover.service;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.AnalysisServiceStartupMessage;
import com.zalviren.cover.message.environment.EnvironmentMessage;
import com.zalviren.cover.message.environment.JvmNot64BitMessage;
import com.zalviren.cover.message.environment.ServiceConnectionCertificateMessage;
import com.zalviren.cover.message.environment.ServiceConnectionIOMessage;
import com.zalviren.cover.message.environment.ServiceConnectionNoPortSentMessage;
import com.zalviren.cover.message.environment.ServiceConnectionSSLMessage;
import com.zalviren.cover.message.environment.ServiceConnectionUnresponsiveMessage;
import com.zalviren.cover.message.environment.ServiceProcessExitedUnsuccessfullyMessage;
import com.zalviren.cover.message.environment.ServiceStartupIOMessage;
import com.zalviren.cover.message.environment.ServiceStartupInterruptedMessage;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.client.AnalyzerServer;
import com.zalviren.cover.service.remote.client.PortClientConfig;
import com.zalviren.cover.commons.system.Injector;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.cover.utils.ShellFamily;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Launches the Java service as a {@link Process}
 * Ensures that the process terminates if the service
 * isn't contactable within a specified amount of time.
 */
public class ServiceLauncher<Client extends ServiceClient> implements Launcher<Client> {

  private static final Logger logger = LogConfig.getLoggerFor(ServiceLauncher.class);
  private static final Marker marker = LogConfig.verboseMarker();
  /**
   * Used when the definition sets no timeout; with the one-second poll interval it allows 5 polls
   * for each wait.
   */
  private static final Duration defaultTimeout = Duration.ofSeconds(5);

  /**
   * Kept across calls so startService can reuse a client that is still ready instead of launching
   * a second process.
   */
  private ClientHandle<Client> client;
  private final ServiceDefinition<Client> definition;
  private Process process;
  /**
   * Temp file that receives the child's merged stdout and stderr; null when no file could be
   * created or after it was deleted, in which case logServiceOutput does nothing.
   */
  private @Nullable Path logFile;
  /**
   * Created anew on each start attempt; its requested port stays 0 until the child reports the
   * port it listens on.
   */
  private AnalyzerServer monitoringServer;

  /**
   * Initialise the proxy object to launch the service from.
   *
   * @param definition The service the launch, including the command-line
   *                   arguments to start it.
   */
  private ServiceLauncher(ServiceDefinition<Client> definition) {
    this.definition = definition;
  }

  /**
   * Create a service launcher for a specific service.
   */
  public static <Client extends ServiceClient> ServiceLauncher<Client> create(ServiceDefinition<Client> definition) {
    return new ServiceLauncher<>(definition);
  }

  /**
   * Prepare the logback xml as a valid logback config
   */
  private static String prepareLogbackConfig(String logbackXml) {
    // The leading slash in the resource names resolves from the classpath root; a missing resource
    // fails with NullPointerException on the next line rather than an empty result.
    URL url = ServiceLauncher.class.getResource(logbackXml);
    Objects.requireNonNull(url);

    Path path;
    try {
      // A path with no file-name element, such as a bare root, returns an empty config path rather
      // than failing.
      @Nullable Path resourceFileName = Paths.get(logbackXml).getFileName();
      if (resourceFileName == null) {
        return "";
      }
      // The copy lands in tempDirectory/diffblue/config/<resource name>, and any copy left by an
      // earlier launch is removed first; a failed copy returns an empty string as the config path.
      path = Paths.get(
          Configuration2.tempDirectory,
          "diffblue",
          "config",
          resourceFileName.toString()
      );
      Files.deleteIfExists(path);
      FileUtils.copyURLToFile(url, path.toFile());
    } catch (IOException e) {
      return "";
    }

    String content;
    try {
      // Read back with the platform default charset, and written with the same charset below, so
      // the bytes round-trip unchanged apart from the marker replacement.
      byte[] encoded = Files.readAllBytes(path);
      content = new String(encoded, Charset.defaultCharset());
    } catch (IOException e) {
      // Will return the unmodified config instead
      return path.toAbsolutePath().toString();
    }

    // replace the system temp directory marker with the system temp diffblue directory path
    content = content.replace("{diffblue.tmpdir.marker}", "${java.io.tmpdir}");

    try {
      // If this write fails, the returned path still holds the copy without the marker
      // replacement.
      Files.write(path, content.getBytes(Charset.defaultCharset()));
    } catch (IOException e) {
      // Will return the unmodified config instead
      return path.toAbsolutePath().toString();
    }

    return path.toAbsolutePath().toString();
  }

  /**
   * Obtain the client using the prospects information to analyze methods.
   */
  @Override
  public final Client acquireClient(TestabilityLookup testabilityLookup) {
    // Each failed attempt contributes exactly one message, so after three failures the final
    // exception lists three causes in attempt order.
    final int MAX_STARTUP_RETRIES = 3;
    // Named injection points whose configured failures are thrown before the real start-up,
    // driving the retry loop with known exceptions.
    final Injector.InjectionPoint error = Injector.builder("single-startup-exception")
            .addFailure(() -> new BaseException(new ServiceStartupIOMessage("test", new IOException("injected"))))
            .build();
    final Injector.InjectionPoint errors = Injector.builder("three-different-startup-exceptions")
            .addFailure(() -> new BaseException(new ServiceStartupIOMessage("test", new IOException("injected"))))
            .addFailure(() -> new BaseException(new ServiceConnectionUnresponsiveMessage("test", Duration.ofSeconds(5))))
            .addFailure(() -> new BaseException(new ServiceProcessExitedUnsuccessfullyMessage("test", 17)))
            .build();

    List<EnvironmentMessage> messages = new ArrayList<>();
    for (int i = 0; i < MAX_STARTUP_RETRIES; i++) {
      logger.info(marker, "Attempting to get service client, retry {}.", i + 1);
      try {
        error.throwIfEnabled();
        errors.throwIfEnabled();
        return startService(testabilityLookup);
      } catch (BaseException e) {
        // Clean up the process and client ready to retry
        close();
        // The cast requires every start-up failure to carry an EnvironmentMessage; any other
        // message type escapes the loop as a ClassCastException.
        EnvironmentMessage baseMessage = (EnvironmentMessage) e.getBaseMessage();
        messages.add(baseMessage);
        logger.info(marker, "Failed service start-up with critical error: {}", e.toString());
      }
    }

    // Reached only when all attempts failed; the last attempt's state is released before the
    // combined failure is thrown.
    close();
    throw new BaseException(new AnalysisServiceStartupMessage(messages));
  }

  private void logServiceOutput() {
    if (logFile == null) {
      return;
    }
    try (FileInputStream inputStream = new FileInputStream(logFile.toFile())) {
      StringBuilder stringBuilder = new StringBuilder();
      // Reads the file in chunks sized by available() until none is reported, so a log still being
      // written may be cut at the point of reading.
      int remaining = inputStream.available();
      while (remaining > 0) {
        final byte[] bytes = new byte[remaining];
        inputStream.read(bytes);
        stringBuilder.append(new String(bytes, Charset.defaultCharset()));
        remaining = inputStream.available();
      }
      if (stringBuilder.length() > 0) {
        logger.info(marker, "Service process output:\n{}", stringBuilder);
      }
    } catch (IOException e) {
      logger.info(marker, "Could not read service process output.");
    }
  }

  /**
   * Launch the service as a separate process and create a client.
   */
  private Client startService(TestabilityLookup testabilityLookup) {
    // Before trying to start the service make sure we don't already have a process running
    // Start an analysis service for Java if one isn't already running
    if (client != null) {
      // A live, ready client is returned as is; otherwise the stale process and client are closed
      // before a fresh launch.
      ServiceClient existingService = client.getClient();
      if (existingService != null && existingService.isReady()) {
        return (Client) existingService;
      }
      close();
    }

    final String serviceName = definition.getServiceName();

    // An enabled definition gets the local-file logging config; otherwise the remote-service
    // config is used.
    String remoteServiceLogbackConfig = prepareLogbackConfig(definition.isEnabled()
      ? "/logback-to-local-file.xml"
      : "/logback-remote-service.xml");

    logger.info(marker, "Starting monitoring server.");
    // Must exist before buildCommandLine, which passes its port to the child as the monitoring and
    // optional index service port.
    monitoringServer = new AnalyzerServer(testabilityLookup);

    logger.info(marker, "Monitoring server listening on {}:{}", monitoringServer.getAddress(), monitoringServer.getPort());

    // Launch the service as a child process
    List<String> arguments = definition.buildCommandLine(remoteServiceLogbackConfig, monitoringServer.getPort());

    logger.info(marker, "Starting {} server process...", serviceName);
    logger.info(marker, "Server command-line: {}", String.join(" ", arguments));

    // Merging stderr into stdout lets the single log file capture both streams.
    ProcessBuilder processBuilder = ShellFamily.ofSystem()
        .rawProcessBuilder(arguments)
        .redirectErrorStream(true);
    // Clearing happens before the user variables are added, so with propagation off the child sees
    // only those variables; with it on, a user value replaces an inherited one of the same name.
    if (!definition.isPropagateEnvironment()) {
      logger.info(marker, "Current environment variables are not being propagated to the service VM");
      processBuilder.environment().clear();
    }
    Map<String, String> environmentVariables = definition.getEnvironmentVariables();
    if (!environmentVariables.isEmpty()) {
      logger.info(marker, "User-specified environment variables: {}", environmentVariables);
      processBuilder.environment().putAll(environmentVariables);
    }
    try {
      // When no temp file can be created, output goes to the platform null device so the child
      // never blocks on a full pipe.
      logFile = Files.createTempFile("remote-service-", ".log");
      processBuilder.redirectOutput(logFile.toFile());
    } catch (IOException e) {
      // Will ignore the process output if we cannot create a temp file
      processBuilder.redirectOutput(ProcessBuilder.Redirect.to(
        new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null")));
    }
    processBuilder.directory(definition.getWorkingDirectory().toFile());
    try {
      process = processBuilder.start();
      Injector.isEnabled("service-startup-process-io");

    } catch (IOException e) {
      logServiceOutput();
      throw new BaseException(new ServiceStartupIOMessage(serviceName, e));
    }

    Duration timeout = definition.getTimeout().orElse(defaultTimeout);
    Duration pollInterval = Duration.ofSeconds(1);
    // Integer division truncates: the default 5000 ms gives 5 polls, 2500 ms gives 2, and anything
    // under 1000 ms gives 0.
    long retries = timeout.toMillis() / pollInterval.toMillis();

    // Wait for the service to send its port
    final boolean gotPort;
    try {
      Injector.isEnabled("service-startup-interrupt-port-retrieval");
      logger.info(marker, "Server started. Waiting up to {} seconds for a connection to be established...", timeout.getSeconds());
      // Also stops when the process dies, so an early exit is reported through its exit code below
      // instead of as a timeout.
      gotPort = GeneratorUtils.waitUntil(() -> monitoringServer.getRequestedPort() != 0 || !process.isAlive(), pollInterval.toMillis(), retries);
    } catch (InterruptedException e) {
      cleanUpAfterFailure();
      throw new BaseException(new ServiceStartupInterruptedMessage(serviceName));
    }

    // Only a timeout with the process still running counts as no port sent; a dead process falls
    // through to the exit-code check.
    if (!gotPort && process.isAlive()) {
      cleanUpAfterFailure();
      throw new BaseException(new ServiceConnectionNoPortSentMessage(serviceName, definition.getTimeout().orElse(defaultTimeout)));
    }

    Injector.isEnabled("service-startup-timed-out-port-retrieval");
    Runnable cleanStuckService = () -> {
      process.destroyForcibly();
      try {
        process.waitFor();
      } catch (InterruptedException ignore) {
        // Interrupted status isn't used in this code
      }
    };
    Injector.isEnabled("service-startup-kill-service-process");

    if (!process.isAlive()) {
      int exitValue = process.exitValue();
      cleanUpAfterFailure();
      // Exit code 224 is reported as a JVM that is not 64-bit; any other exit code is reported as
      // is.
      if (exitValue == 224) {
        throw new BaseException(new JvmNot64BitMessage());
      } else {
        throw new BaseException(new ServiceProcessExitedUnsuccessfullyMessage(serviceName, exitValue));
      }
    }

    int actualPort = monitoringServer.getRequestedPort();
    if (actualPort > 0) {
      logger.info(marker, "Expect {} service to be listening on port {}.", serviceName, actualPort);
    } else {
      // This should never happen
      cleanUpAfterFailure();
      throw new AssertionError("Remote service port should be positive.");
    }

    try {
      Injector.isEnabled("service-connect-ssl-exception");
      Injector.isEnabled("service-connect-cert-exception");
      Injector.isEnabled("service-connect-io-exception");
      // SSLException and CertificateException are caught before IOException because SSLException
      // is a subclass of IOException and would otherwise be reported as a generic connection
      // error.
      client = definition.createClient(new PortClientConfig(monitoringServer != null ? monitoringServer.getRequestedPort() : -1));
    } catch (SSLException e) {
      // Failed to connect, cannot negotiate SSL connection
      cleanUpAfterFailure();
      throw new BaseException(new ServiceConnectionSSLMessage(serviceName, e));
    } catch (CertificateException e) {
      // Failed to connect, cannot create a certificate
      cleanUpAfterFailure();
      throw new BaseException(new ServiceConnectionCertificateMessage(serviceName, e));
    } catch (IOException e) { // Unknown connection error
      cleanUpAfterFailure();
      throw new BaseException(new ServiceConnectionIOMessage(serviceName, e));
    }

    ServiceClient activeClient = client.getClient();
    // Wait for the service to start up
    boolean startedInTime = false;
    try {
      Injector.isEnabled("service-client-connection-interrupted");
      // Uses the same retry count as the port wait, so total start-up can take up to twice the
      // timeout.
      startedInTime = GeneratorUtils.waitUntil(activeClient::isReady, pollInterval.toMillis(), retries);
    } catch (InterruptedException e) {
      cleanUpAfterFailure();
      throw new BaseException(new ServiceStartupInterruptedMessage(serviceName));
    }

    if (!startedInTime) {
      cleanUpAfterFailure();
      // Reports polls times interval, so a 2500 ms timeout is reported as 2 seconds, matching the
      // polls actually made.
      throw new BaseException(new ServiceConnectionUnresponsiveMessage(serviceName, pollInterval.multipliedBy(retries)));
    }
    Injector.isEnabled("service-client-connection-timed-out");

    logger.info(marker, "Started {} service and client retrieved.", serviceName);

    // The log is deleted only on success; failure paths log its contents first via
    // cleanUpAfterFailure.
    deleteLogFile();
    return (Client) activeClient;
  }

  /**
   * Kill the child process if it exists.
   */
  @Override
  public final void shutdown() {
    if (client != null) {
      // The service is told to close before the handle is released and dropped.
      client.getClient().closeService();
      client.release();
      client = null;
    }

    if (process != null) {
      try {
        // Waiting for exit after the forced kill means the process is gone before its reference is
        // cleared; an interrupt only ends the wait early.
        process.destroyForcibly().waitFor();
      } catch (InterruptedException e) {
        // Interrupted exception not used, field is null'ed at the end
      }
      process = null;
    }

    deleteLogFile();

    // Stopped last, after the child it listens to has been killed.
    if (monitoringServer != null) {
      monitoringServer.shutdown();
      monitoringServer = null;
    }
  }

  private void deleteLogFile() {
    if (logFile != null) {
      logFile.toFile().delete();
      // Clearing the field makes later logServiceOutput and deleteLogFile calls no-ops.
      logFile = null;
    }
  }

  private void cleanUpAfterFailure() {
    // The failed child's output is logged first, so it appears in the log before the process,
    // client and server are released.
    logServiceOutput();
    close();
  }
}
