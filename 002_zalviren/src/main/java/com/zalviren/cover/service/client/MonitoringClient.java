package com.zalviren.cover.service.client;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.logging.ByteSink;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.GrpcClient;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.EmptyMessage;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.PortMessage;
import com.zalviren.cover.service.client.message.SerializedEvent;
import com.zalviren.cover.service.remote.lookup.Lookups;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;

import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Class for managing the life of the child server.
 * The MonitoringClient uses a gRPC stub under the hood to communicate
 * with the monitoring service running in the parent process space.  This mechanism
 * is used to manage the life of a forked server that shuts down if the parent dies.
 * Used in implementations to check if a service port is active directly after
 * start up or can be used to determine remote port availability.
 */
public class MonitoringClient implements ByteSink, Lookups.MethodLookup, GrpcClient {
    private static final Logger logger = LogConfig.getLoggerFor(MonitoringClient.class);
    /**
     * Used by the no-argument ping; ping(Duration) takes its own timeout.
     */
    private final Duration timeout = Duration.ofSeconds(5);
    private final ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub stub;

    /**
     * Construct a MonitoringClient instance to track a given server
     *
     * @param port the port to communicate with the server on
     */
    public MonitoringClient(int port) {
        // Plaintext loopback channel, matching AnalyzerServer, which is built without TLS.
        stub = ClientCallbackServiceGrpc.newFutureStub(
                NettyChannelBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                        .usePlaintext()
                        .build()
        );
    }

    /**
     * Waits for the remote server to become ready before returning
     *
     * @param timeout how long to wait for, or null to wait indefinitely
     * @return whether the remote server has become ready in time
     */
    public final boolean waitForReady(@Nullable Duration timeout) {
        // With wait-for-ready the ping queues until the channel connects instead of failing at
        // once, so the timeout covers the parent's start-up. A null timeout waits indefinitely.
        return checkConnection(true, timeout);
    }

    /**
     * Sends a ping to the server and reports whether it was answered in time
     */
    private boolean checkConnection(boolean waitForReady, @Nullable Duration timeout) {
        ListenableFuture<EmptyMessage> future;

        try {
            // If we've got waiting enabled then we should wait for the connection to become ready. Otherwise
            // attempt to send a ping straight away.
            if (waitForReady) {
                future = stub.withWaitForReady().ping(EmptyMessage.getDefaultInstance());
            } else {
                future = stub.ping(EmptyMessage.getDefaultInstance());
            }

            // A reply slower than the timeout raises TimeoutException and so counts as no reply.
            if (timeout != null) {
                future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } else {
                future.get();
            }

            return true;
        } catch (InterruptedException | ExecutionException | StatusRuntimeException | TimeoutException ex) {
            return false;
        }
    }

    /**
     * Ping the server
     *
     * @param timeout how long to wait for a response
     * @return whether the ping was successful
     */
    public final boolean ping(Duration timeout) {
        try {
            // Catches what checkConnection lets through, for example the ArithmeticException
            // Duration.toMillis throws for a timeout too large for a long of milliseconds.
            return checkConnection(false, timeout);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ping the server
     *
     * @return whether the ping was successful
     */
    @Override
    public final boolean ping() {
        try {
            return checkConnection(false, timeout);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Attempt to send a block of data to a remote server.
     *
     * @param block The block of data to send
     */
    @Override
    public final void write(byte[] block) {
        try {
            // copyFrom copies the bytes, so the caller may reuse block afterwards.
            SerializedEvent request = SerializedEvent.newBuilder().setSerializedEvent(ByteString.copyFrom(block)).build();

            // Blocks with no deadline until the parent acknowledges; a failed send is dropped
            // without retry.
            ClientCalls.futureUnaryCall(
                    stub.getChannel().newCall(ClientCallbackServiceGrpc.getLogMethod(), stub.getCallOptions()), request).get();
        } catch (InterruptedException | ExecutionException ex) {
            // If blocks are dropped they are dropped; an interruption is passed on to the caller.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Send the port of the server that the client is connected to.
     *
     * @param port the port
     */
    public final void sendPort(int port) {
        try {
            PortMessage request = PortMessage.newBuilder().setPort(port).build();
            // Failure is logged, not thrown, so the caller cannot tell whether the port arrived.
            ClientCalls.futureUnaryCall(stub.getChannel().newCall(ClientCallbackServiceGrpc.getSendPortMethod(), stub.getCallOptions()), request).get();
        } catch (InterruptedException | ExecutionException ex) {
            logger.error("Attempt to send port value failed", ex);
        }
    }

    /**
     * Fetch the Testability for the specified method
     *
     * @param method Method
     * @return Testability, if any
     */
    @SneakyThrows
    public final java.util.Optional<TestabilityMessage> getTestability(Member method) {
        MethodReference request = MethodReference.newBuilder().setClassName(method.getClassName())
                .setMethodName(method.getMethodName())
                .setMethodDescriptor(method.getDescriptor())
                .build();

        // @SneakyThrows lets a failed call surface as an undeclared ExecutionException. A blank or
        // empty JSON string means no testability and yields Optional.empty().
        String json = ClientCalls.futureUnaryCall(
                stub.getChannel().newCall(ClientCallbackServiceGrpc.getTestabilityMethod(), stub.getCallOptions()), request).get().getResultJson();

        if (!StringUtils.isBlank(json)) {
            // Throws ClassCastException if the JSON decodes to a different message type.
            return java.util.Optional.of((TestabilityMessage) BaseMessage.fromJson(json));
        }

        return java.util.Optional.empty();
    }

    /**
     * Find methods in this class by sending its name to remote metadata server.
     * @param name of the class
     * @return set of methods
     */
    public final Set<Member> findMethods(String name) {
        return Lookups.MethodLookup.lookupMethods(stub, name);
    }
}
