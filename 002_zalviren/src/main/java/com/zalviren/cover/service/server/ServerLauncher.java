package com.zalviren.cover.service.server;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.RemoteLogAppender;
import com.zalviren.cover.service.client.MonitoringClient;
import com.zalviren.cover.utils.OperatingSystem;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.Marker;

import picocli.CommandLine;

/**
 * Base class for your custom server
 *
 * Provides all the default handling needed to run an "out of process" server
 * controlled by a monitoring client and properly create and set up the server.
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public abstract class ServerLauncher<ServerClass extends ServerControl> {
    private static final Logger logger = LogConfig.getLoggerFor(ServerLauncher.class);
    private final static Marker marker = LogConfig.verboseMarker();

    private static final Duration timeout = Duration.ofSeconds(10);

    /**
     * Creates an instance of a server.
     * @param options command line options
     * @param monitor client for monitoring server lifecycle
     * @return an instance of a subclass of ServerControl
     */
    protected abstract ServerClass createServer(ServerOptions options, MonitoringClient monitor);

    /**
     * Getter for the service name
     * @return the service name
     */
    protected abstract String getServiceName();

    /**
     * Parses the command line, connects to the remote monitor and runs the server until it shuts down.
     * @return the process exit code
     */
    public final int run(String[] args, ServerOptions options) {

        // Parse command line
        CommandLine commandLine = new CommandLine(options);
        // Unknown arguments are tolerated rather than reported, so only the options declared in
        // ServerOptions are checked.
        commandLine.setUnmatchedArgumentsAllowed(true);
        // Exit codes: 0 normal end, 219 uncaught throwable, 220 help shown, 221 bad command line,
        // 222 non-positive lifespan, 223 monitor unreachable, 224 not a 64-bit OS.
        CommandLine.ParseResult result = null;
        try {
            // A missing required option throws here, giving 221 like any other parse failure.
            result = commandLine.parseArgs(args);
        } catch(Exception e) {
            commandLine.usage(System.out);
            logger.error("Exception: " + e.getMessage());
            return 221;
        }
        if (commandLine.isUsageHelpRequested()) {
            commandLine.usage(System.out);
            return 220;
        } else if (commandLine.isVersionHelpRequested()) {
            commandLine.printVersionHelp(System.out);
            return 220;
        } else if (!result.errors().isEmpty()) {
            logger.error("Error parsing commandline.");
            for(Exception e : result.errors()) {
                logger.error("Exception: " + e.getMessage());
            }
            return 221;
        }

        // Test if we are running on a 64-bit OS.
        if(!OperatingSystem.is64Bit()) {
            return 224;
        }

        // set logger level to trace
        LogConfig.setLevel(LogLevel.TRACE);

        // instantiate a remote monitoring client to time the life of the server
        logger.info(marker, "Starting new remote monitor client");
        MonitoringClient monitor = new MonitoringClient(options.getMonitoringServicePort());
        // Waits up to 10 s for the parent's monitoring service before anything is started.
        if (!monitor.waitForReady(timeout)) {
        	logger.error("Could not connect to remote service monitor");
        	return 223;
        }
        RemoteLogAppender.attachService(monitor, getServiceName());

        // A service without a positive lifespan is not started.
        if (options.getServiceLifespan() <= 0) {
            return 222;
        }

        // catch Java exceptions like Error or OutOfMemoryError
        try {
            ServerClass server;

            // instantiate and start the server.
            // the server will terminate when ended by the remote client and return.
            logger.info(marker, "Attempting to start remote server.");
            // Order matters: startServer binds the port, setMonitoringClient reports that port to
            // the parent, and runUntilShutdown needs the monitoring client in place before it
            // starts.
            server = createServer(options, monitor);
            server.startServer();
            server.getPort();
            server.setMonitoringClient(monitor);
            server.runUntilShutdown();

            logger.info(marker, "Exiting service.");
            return 0;
        } catch(Throwable ex) { //NOSONAR
            /** classes of exceptions which can be thrown but can't be handled leading to the JRE dumping a stack
             * trace to console:
             * LinkageError
             * AbstractMethodError
             * AssertionError
             * ClassCircularityError
             * ClassFormatError
             * UnsatisfiedLinkError
             * VerifyError
             * ThreadDeath
             * VirtualMachineError
             * StackOverflowError
             * OutOfMemoryError
             * Others derived from Error
             * Since this is the primary top level exception handler, purposefully catching any / all Throwable
             * errors must be done here.
             */
            logger.info(marker, "Caught exception while starting or cycling the server: {}", ex.toString());
            // Any failure, including an Error, ends the process with 219 instead of propagating.
            return 219;
        }
    }
}
