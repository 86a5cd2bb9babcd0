/*
 * Runs a server process from its command line and returns an integer status for each outcome. It
 * parses options into `ServiceArguments` and handles help, version and parse errors. It then
 * checks for a 64-bit JVM, sets the log level and pings the monitoring service, attaching remote
 * logging on success. If the lifespan is positive, it has the subclass create the server and
 * drives it through `start`, `attachMonitor` and `runUntilShutdown`. It returns 0 only when that
 * lifecycle ends normally.
 */
package com.zalviren.cover.service.server;

import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.logging.RemoteLogAppender;
import com.zalviren.cover.util.ArchitectureDetector;
import com.zalviren.cover.service.client.AnalyzerClient;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.Marker;

import picocli.CommandLine;

public abstract class ServerLauncher<ServerClass extends ManagedServer> {
    private final static Logger logger = LogSupport.getLogger(ServerLauncher.class);
    private final static Marker logMarker = LogSupport.getVerboseMarker();

    /**
     * Bounds the single ping that decides whether the monitoring service is reachable.
     */
    private final static Duration connectTimeout = Duration.ofSeconds(10);

    protected abstract ServerClass createServer(ServiceArguments args, AnalyzerClient monitor);

    protected abstract String getServiceName();

    public final int runServer(String[] args, ServiceArguments serviceArguments) {
        CommandLine commandLine = new CommandLine(serviceArguments);
        // Unknown options are collected instead of failing the parse, so extra arguments passed to
        // the process do not stop it.
        commandLine.setUnmatchedArgumentsAllowed(true);
        CommandLine.ParseResult parseResult;
        try {
            parseResult = commandLine.parseArgs(args);
        } catch (Exception ex) {
            commandLine.usage(System.out);
            logger.error("Exception: " + ex.getMessage());
            // A thrown parse failure prints usage and returns 0xDD. Errors collected in the parse
            // result also return 0xDD, but without usage.
            return 0xDD;
        }

        // Help and version requests return 0xDC before any environment check or connection
        // attempt.
        if (commandLine.isUsageHelpRequested()) {
            commandLine.usage(System.out);
            return 0xDC;
        }

        if (commandLine.isVersionHelpRequested()) {
            commandLine.printVersionHelp(System.out);
            return 0xDC;
        }

        if (!parseResult.errors().isEmpty()) {
            logger.error("Error parsing commandline.");
            for (Exception ex : parseResult.errors()) {
                logger.error("Exception: " + ex.getMessage());
            }
            return 0xDD;
        }

        if (!ArchitectureDetector.is64BitJvm()) {
            return 0xE0;
        }

        // The flag selects the less verbose level. Without `--debug-log` every logger is set to
        // TRACE; with it, to DEBUG.
        if (serviceArguments.isDebugLog()) {
            LogSupport.setLevelForAll(LogLevel.DEBUG);
        } else {
            LogSupport.setLevelForAll(LogLevel.TRACE);
        }
        logger.info(logMarker, "Starting new remote monitor client");
        // Connects to the port given by `--monitoring-service-port`.
        final AnalyzerClient monitor = new AnalyzerClient(serviceArguments.getServicePort());

        // A failed ping returns 0xDF before remote logging is attached. On success, later log
        // lines are also sent to the monitor under `getServiceName()`.
        if (!monitor.ping(ServerLauncher.connectTimeout)) {
            logger.error("Could not connect to remote service monitor");
            return 0xDF;
        } else {
            RemoteLogAppender.attach(monitor, getServiceName());
        }

        // Checked only after the monitor is contacted; e.g. `--service-lifespan 0` returns 0xDE.
        if (serviceArguments.getServiceLifespan() <= 0) {
            return 0xDE;
        }

        try {
            logger.info(logMarker, "Attempting to start remote server.");
            final ManagedServer server = createServer(serviceArguments, monitor);
            server.start();
            server.getPort();
            server.attachMonitor(monitor);
            server.runUntilShutdown();
            logger.info(logMarker, "Exiting service.");
            return 0;
        } catch (Throwable ex) {
            logger.info(logMarker, "Caught exception while starting or cycling the server: {}", ex.toString());
            return 0xDB;
        }
    }
}
