package com.zalviren.cover.service.server;

import java.io.Serializable;

import picocli.CommandLine;

/**
 * Commandline options used by the server process.
 */
@CommandLine.Command(name = "assertion-suggestion-service", mixinStandardHelpOptions = true, version = "1.0")
public final class ServerOptions implements Serializable {

    /**
     * Required, so a command line without it fails to parse and -1 is never seen after a
     * successful parse.
     */
    @CommandLine.Option(names = "--service-lifespan", required = true)
    private int serviceLifespan = -1;    // the service is only started if this is positive

    @CommandLine.Option(names = "--monitoring-service-port", required = true)
    private int monitoringServicePort = -1;  // the port of the monitoring service in the parent

    /**
     * Optional; stays -1 when the parent passes no index service port.
     */
    @CommandLine.Option(names = "--index-service-port")
    private int indexServicePort = -1; // the port of the index service in the parent

    public final int getServiceLifespan() {return serviceLifespan;}

    public final int getMonitoringServicePort() {return monitoringServicePort;}

    public final int getIndexServicePort() {return indexServicePort;}
}
