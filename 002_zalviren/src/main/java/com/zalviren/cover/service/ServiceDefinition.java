package com.zalviren.cover.service;

import com.zalviren.cover.commons.system.JvmArgumentFilter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.ServiceStartupComponentUnavailableMessage;
import com.zalviren.cover.utils.Configuration2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Encapsulates the command-line that launches a service.
 *
 * Set-up the arguments that are sent to the service.
 */
public abstract class ServiceDefinition<Client extends ServiceClient> {

  private static Logger logger = LogConfig.getLoggerFor(ServiceDefinition.class);

  private final Supplier<List<String>> argumentsSupplier;
  private final String mainClass;
  /**
   * This field is required. buildCommandLine throws if it is null or empty.
   */
  private String jarPath;

  /**
   * Specifies how long the service should be available before self-terminating.
   *
   * If not set then the service will stay open until it is explicitly stopped.
   * This is the process lifespan rather than the connection timeout.
   */
  private Duration lifespan = null;

  /**
   * Lifespan applied when we are attaching a debugger to the services.
   */
  private static final Duration debugLifespan = Duration.ofMinutes(30);

  /**
   * Time to wait until the service reports its listening port number and
   * then after that before a connection established by the client.
   *
   * This applies once and acts as a gate for each of these operations rather than
   * the total wait time.
   */
  private Duration timeout;

  /**
   * Timeout value applied when we are attaching a debugger to the services.
   */
  private static final Duration debugTimeout = Duration.ofMinutes(30);

  /**
   * Path to the Java executable that will be used to execute the service if set,
   * otherwise defaults to whatever the command 'java' corresponds to
   * in the system's PATH.
   */
  private Path javaExecutable = null;

  /**
   * Location of an agent jar that will be passed to the service, or null if no
   * agent jar should be passed
   */
  private String javaAgentPath;

  /**
   * Location of the spring isolation layer jar.
   * Can be null.
   */
  @Nullable private String isolationLayerPath;

  /**
   * Flag to indicate if the service is externally launched
   */
  private boolean enabled;

  /**
   * Any additional JVM arguments we want passing to the service when it is launched.
   */
  private List<String> jvmArguments = Collections.emptyList();

  /**
   * Any additional environment variables we want passing to the service when it is launched.
   */
  private Map<String, String> environmentVariables = Collections.emptyMap();

  /**
   * Working directory for the service process.
   */
  private final Path workingDirectory;

  /**
   * Allows the indexing service to communicate requests through the monitoring server.
   */
  private boolean indexServiceEnabled;

  /**
   * Flag to indicate whether the current environment variables should be copied to new process
   */
  private boolean propagateEnvironment = true;

  /**
   * Allows the user to specify service to automatically launch with JVM debugging.
   */
  private static final Optional<String> debugEnvVar = Optional.ofNullable(
    System.getenv("DIFFBLUE_SERVICE_DEBUG"));

  private ServiceDefinition(String mainClass, Path workingDirectory, Supplier<List<String>> argumentsSupplier) {
    // This check only runs when assertions are enabled. Otherwise a null workingDirectory fails
    // later, at process start.
    assert workingDirectory != null: "Expected non-null workingDirectory";
    this.mainClass = mainClass;
    this.argumentsSupplier = argumentsSupplier;
    this.workingDirectory = workingDirectory;
  }

  /**
   * Classes that extend the {@link ServiceDefinition} must define the source
   * of the list of arguments that define the service and how it can connect
   * back to the client.
   * <p>
   * Classes that extend this class should provide the arguments when finally
   * calling the constructor.
   * <p>
   * Arguments are supplied by a {@link Supplier}, where the lazy evaluation
   * is intended to allow setters to be called.
   *
   * @param mainClass fully qualified name of the main class.
   * @param workingDirectory working directory for the service.
   */
  public ServiceDefinition(String mainClass, Path workingDirectory) {
    this(mainClass, workingDirectory, new JvmArgumentFilter());
  }

  /**
   * Set whether the service is externally launched.
   *
   * @param enabled whether the service is externally launched
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Set the path to the 'java' executable.
   *
   * @param executable path to the 'java' executable.
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setJavaExecutable(Path executable) {
    this.javaExecutable = executable;
    return this;
  }

  /**
   * Set lifespan of the service.
   *
   * @param duration Duration
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setLifespan(Duration duration) {
    this.lifespan = duration;
    return this;
  }

  /**
   * Specify the jar file that contains the Java service.
   *
   * @param jarPath path to the jar.
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setJarPath(String jarPath) {
    this.jarPath = jarPath;
    return this;
  }

  /**
   * Specify the path to the agent jar.
   *
   * @param javaAgentPath path to the agent jar
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setJavaAgentPath(String javaAgentPath) {
    this.javaAgentPath = javaAgentPath;
    return this;
  }

  /**
   * Specify path to spring isolation layer jar.
   *
   * @param isolationLayerPath path to the spring isolation layer jar.
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setIsolationLayerPath(@Nullable String isolationLayerPath) {
    this.isolationLayerPath = isolationLayerPath;
    return this;
  }

  /**
   * Set the wait timeout for the entire service connection process after which
   * the service will be terminated if it isn't responsive.
   *
   * @param timeout Timeout Duration to set.
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setTimeout(Duration timeout) {
    this.timeout = timeout;
    return this;
  }

  /**
   * Used to specify the list of JVM arguments.
   *
   * @param jvmArguments Additional JVM arguments
   * @return The service definition object with the JVM arguments applied.
   */
  public final ServiceDefinition<Client> setJvmArguments(List<String> jvmArguments) {
    this.jvmArguments = jvmArguments;
    return this;
  }

  /**
   * Enable passing the monitoring server port to the service as the index service port.
   *
   * @param indexServiceEnabled whether the index service port is passed
   * @return The updated service definition.
   */
  public final ServiceDefinition<Client> setIndexServiceEnabled(boolean indexServiceEnabled) {
    this.indexServiceEnabled = indexServiceEnabled;
    return this;
  }

  /**
   * Sets the environment variables to be set for the spawned process
   *
   * @param environmentVariables map of user-defined environment variables.
   * @return The service definition object with environment variables applied.
   */
  public final ServiceDefinition<Client> setEnvironmentVariables(Map<String, String> environmentVariables) {
    this.environmentVariables = environmentVariables;
    return this;
  }

  /**
   * Sets if current process environment variables should be passed to new process
   *
   * @param propagateEnvironment boolean
   * @return The service definition object with environment variables applied.
   */
  public final ServiceDefinition<Client> setPropagateEnvironment(boolean propagateEnvironment) {
    this.propagateEnvironment = propagateEnvironment;
    return this;
  }

  /**
   * Whether the service is enabled.
   *
   * @return enabled
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * @return The maximum time to wait for the service to report its listening
   * port number and the client attaches to the Java launcher service.
   * Returns {@link Optional#empty()} if the service will not be terminated
   * on a timeout.
   */
  public final Optional<Duration> getTimeout() {
    // If DIFFBLUE_SERVICE_DEBUG is set to any value, it overrides the configured timeout with 30
    // minutes.
    if (debugEnvVar.isPresent()) {
      return Optional.of(debugTimeout);
    }
    // An unset timeout gives empty here, and ServiceLauncher then falls back to its 5 second
    // default.
    return Optional.ofNullable(timeout);
  }

  /**
   * Whether debugging has been enabled for the services.
   *
   * @return true if debugging is meant to be used.
   */
  public static boolean isDebugging() {
    return debugEnvVar.isPresent();
  }

  /**
   * Name of the service to be displayed to the user.
   *
   * @return Service name.
   */
  public abstract String getServiceName();

  /**
   * Create a client of a given class for the current service.
   *
   * @return Service client
   */
  public abstract ClientHandle<Client> createClient(ClientConfig clientConfig)
      throws IOException, CertificateException;

  public final Map<String, String> getEnvironmentVariables() {
    // This is a read-only view. Later changes to the map that was passed in still show through.
    return Collections.unmodifiableMap(environmentVariables);
  }

  public final boolean isPropagateEnvironment() {
    return propagateEnvironment;
  }

  public final Path getWorkingDirectory() {
    return workingDirectory;
  }

  public final List<String> buildCommandLine(String logbackConfig, int port) {
    if (jarPath == null || jarPath.isEmpty()) {
      throw new BaseException(new ServiceStartupComponentUnavailableMessage(getServiceName(),
                                                                            ServiceStartupComponentUnavailableMessage.Component.SERVICE,
                                                                            null));
    }
    // Existence is checked only here. A file removed after this call fails at process start
    // instead.
    if (javaAgentPath != null && !Files.exists(Paths.get(javaAgentPath))) {
      throw new BaseException(new ServiceStartupComponentUnavailableMessage(getServiceName(),
                                                                            ServiceStartupComponentUnavailableMessage.Component.LAUNCHER,
                                                                            javaAgentPath));
    }
    if (isolationLayerPath != null && !Files.exists(Paths.get(isolationLayerPath))) {
      throw new BaseException(new ServiceStartupComponentUnavailableMessage(getServiceName(),
          ServiceStartupComponentUnavailableMessage.Component.ISOLATION_LAYER,
          isolationLayerPath));
    }
    final ArrayList<String> arguments = new ArrayList<>();

    // A null executable means "java" is resolved through the system PATH.
    arguments.add(javaExecutable == null ? "java" : javaExecutable.toString());

    // Let the service JVM ignore options its Java version does not recognise.
    arguments.add("-XX:+IgnoreUnrecognizedVMOptions");

    // Forward the JVM arguments supplied by the caller filtering out problematic ones
    arguments.addAll(argumentsSupplier.get());

    // Enable assertions in the service when they are enabled here
    if (Launcher.class.desiredAssertionStatus()) {
      arguments.add("-ea");
    }

    // Run the javaagent if one is being used
    if (javaAgentPath != null) {
      // With an agent, the same jar is also the one started by "-jar" below. The service jar then
      // reaches the service only through the system properties.
      arguments.add("-javaagent:" + javaAgentPath);
    }

    // Optionally issue commands to enable the JVM debugging
    debugEnvVar.ifPresent(arguments::add);

    // User can supply optional JVM arguments that are forwarded onto
    // the JVM executing the service.
    arguments.addAll(jvmArguments);

    // Point the logging to an external configuration file.
    arguments.add("-Dlogback.configurationFile=" + logbackConfig);

    if (isolationLayerPath != null) {
      arguments.add("-D" + Configuration2.springIsolationJar + "=" + isolationLayerPath);
    }

    // The service jar path is passed under two property names.
    arguments.addAll(Arrays.asList(
      "-Dcover.jar.path=" + jarPath,
      "-D" + Configuration2.assertionSuggestionJar + "=" + jarPath,
      "-Dcover.main.class=" + mainClass
    ));

    // Forward any explicitly set IP stack preferences to the service JVM.
    for (String preferenceProperty : Arrays.asList("java.net.preferIPv4Stack", "java.net.preferIPv6Addresses")) {
      // Only preferences explicitly set in this JVM are forwarded. Unset ones are left to the
      // service's own defaults.
      String preference = System.getProperty(preferenceProperty);
      if (preference != null) {
        arguments.add("-D" + preferenceProperty + "=" + preference);
      }
    }

    if (javaAgentPath != null) {
      arguments.addAll(Arrays.asList("-jar", javaAgentPath));
    } else {
      arguments.addAll(Arrays.asList("-jar", jarPath));
    }

    // The debug lifespan of 30 minutes replaces any configured lifespan.
    Optional<Duration> durationToBeUsed = debugEnvVar.isPresent()
        ? Optional.of(debugLifespan)
        : Optional.ofNullable(lifespan);

    durationToBeUsed.ifPresent(duration -> {
      arguments.add("--service-lifespan");
      // Truncated to whole seconds: 90.5s becomes "90", and a lifespan under 1 second becomes "0".
      arguments.add(Long.toString(duration.getSeconds()));
    });

    arguments.add("--monitoring-service-port");
    arguments.add(Integer.toString(port));

    if (indexServiceEnabled) {
      arguments.add("--index-service-port");
      // The index service uses the same port as the monitoring service, which is the launcher's
      // monitoring server.
      arguments.add(Integer.toString(port));
    }

    if (!logger.isTraceEnabled()) {
      arguments.add("--debug-log");
    }

    // A new mutable list is built on each call, so callers may change it.
    return arguments;
  }

}
