package com.zalviren.cover.service.client;

import ch.qos.logback.classic.net.server.HardenedLoggingEventInputStream;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.client.message.ClassNameRequest;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.EmptyMessage;
import com.zalviren.cover.service.client.message.MethodList;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.PortMessage;
import com.zalviren.cover.service.client.message.ResultJsonMessage;
import com.zalviren.cover.service.client.message.SerializedEvent;
import com.zalviren.cover.service.remote.lookup.Lookups;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.slf4j.Logger;

/**
 * gRPC server instance
 */
class AnalyzerServiceImpl extends ClientCallbackServiceGrpc.ClientCallbackServiceImplBase implements Lookups.ResultAdapters {
    private static final Logger logger = LogConfig.getLoggerFor(AnalyzerServiceImpl.class);

    private final TestabilityLookup analyzer;
    /**
     * Stays 0 until the child reports a port; each setPort call overwrites it.
     */
    private int port = 0;

    AnalyzerServiceImpl(TestabilityLookup analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Getter for the reported port
     * @return the port last reported through sendPort, 0 if none was reported
     */
    public final int getPort() {
        return port;
    }

    /**
     * Records the port reported by the server process
     * @param request The port number
     * @param responseObserver An empty response
     */
    @Override
    public final void sendPort(PortMessage request, StreamObserver<EmptyMessage> responseObserver) {
        port = request.getPort();
        responseObserver.onNext(EmptyMessage.getDefaultInstance());
        responseObserver.onCompleted();
    }

    /**
     * Append the log lines received over gRPC to our log
     * @param request Serialized logging request sent from the server
     * @param responseObserver An empty response
     */
    @Override
    public final void log(SerializedEvent request, StreamObserver<EmptyMessage> responseObserver) {
        // Checked only with assertions enabled; without them, a different logger type fails at the
        // cast instead.
        assert logger instanceof ch.qos.logback.classic.Logger : "Logger instance needs to be logback.classic.Logger";
        ch.qos.logback.classic.Logger local = (ch.qos.logback.classic.Logger) logger;
        // Logback's hardened stream limits which classes may be deserialized from the child's
        // bytes.
        try (ObjectInputStream is = new HardenedLoggingEventInputStream(request.getSerializedEvent().newInput())) {
            ILoggingEvent event = (ILoggingEvent) is.readObject();
            // The event goes straight to the appenders, so this logger's level does not filter
            // forwarded events.
            local.callAppenders(event);
        } catch (IOException | ClassNotFoundException ex) {
            // events that cannot be read are dropped
        } finally {
            // Completes even when the event was dropped, so the child's blocking send always gets
            // an answer.
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        }
    }

    /**
     * Implementation of ping service.  Can be used to know if the service has started on its port.
     * @param responseObserver An empty response
     */
    @Override
    public final void ping(StreamObserver<EmptyMessage> responseObserver) {
        // Answers the pings sent by MonitoringClient.waitForReady and ping.
        responseObserver.onNext(EmptyMessage.getDefaultInstance());
        responseObserver.onCompleted();
    }

    /**
     * Get the testability for a member
     * @param request a serialized java Method
     * @param responseObserver serialized testability JSON object
     */
    @Override
    public final void getTestability(MethodReference request, StreamObserver<ResultJsonMessage> responseObserver) {
        // An exception from the lookup ends the call with an error status instead of a response.
        responseObserver.onNext(Lookups.ResultAdapters.fetchResult(analyzer, request));
        responseObserver.onCompleted();
    }

    /**
     * Get the testability for all methods of a class
     * @param request a serialized java Class
     * @param responseObserver the serialized testability results
     */
    @Override
    public final void getFactories(ClassNameRequest request, StreamObserver<MethodList> responseObserver) {
        responseObserver.onNext(Lookups.ResultAdapters.fetchMethods(analyzer, request));
        responseObserver.onCompleted();
    }
}
