package com.zalviren.cover.service.server;

import java.io.Serializable;

import picocli.CommandLine;

/**
 * mixinStandardHelpOptions adds --help and --version; a help request makes ServerLauncher return
 * 0xDC.
 */
@CommandLine.Command(name = "assertion-suggestion-service", mixinStandardHelpOptions = true, version = "1.0")
public final class ServiceArguments implements Serializable {
    /**
     * Lifespan of the process.
     * <p>
     * Must be set, and greater than zero.
     */
    @CommandLine.Option(names = "--service-lifespan", required = true)
    private int lifespan = -1;
    /**
     * Port of the monitor client to connect to.
     * <p>
     * Must be set.
     */
    @CommandLine.Option(names = "--monitoring-service-port", required = true)
    private int monitoringPort = -1;
    /**
     * Port of the index service to connect to.
     * <p>
     * Is optional.
     */
    @CommandLine.Option(names = "--index-service-port")
    private int indexPort = -1;
    /** Passed by the plug-in when its own log is not at trace level. */
    @CommandLine.Option(names = "--debug-log")
    private boolean debugLog;

    public final int getServiceLifespan() {
        return lifespan;
    }

    public final int getServicePort() {
        return monitoringPort;
    }

    public final int getIndexPort() {
        return indexPort;
    }

    public final boolean isDebugLog() {
        return debugLog;
    }

    /**
     * Setters return this for chaining and do not validate; ServerLauncher rejects a lifespan of
     * zero or less.
     */
    public final ServiceArguments serviceLifespan(int lifespan) {
        this.lifespan = lifespan;
        return this;
    }

    /**
     * Sets the monitoring port, which getServicePort() returns.
     */
    public final ServiceArguments servicePort(int port) {
        this.monitoringPort = port;
        return this;
    }
}
