package com.zalviren.cover.service.server;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.sandbox.verify.TrustCertificate;
import com.zalviren.cover.sandbox.ssl.ClientKeys;
import com.zalviren.cover.service.ClientConfig;
import com.zalviren.cover.service.ClientHandle;
import com.zalviren.cover.service.GrpcClient;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * Generic gRPC client class
 * @param <Client> the class for the gRPC client stub
 */
public class ManagedServiceClient<Client extends GrpcClient> implements ClientHandle<Client> {
    private static final Logger logger = LogConfig.getLoggerFor(ManagedServiceClient.class);

    private final ManagedChannel channel;
    private final Function<ManagedChannel, Client> clientFactory;

    /**
     * Creates a ManagedServiceClient
     * @param settings Settings for the gRPC service
     * @param clientFactory The class for the {@link GrpcClient}
     */
    @SneakyThrows
    public ManagedServiceClient(ClientConfig settings, Function<ManagedChannel, Client> clientFactory) {
        // Presents the client certificate and trusts only the CertificateAuthority certificate,
        // matching the mutual TLS that ServiceServer requires. The server must be listening on
        // loopback at settings.getPort().
        this.channel = NettyChannelBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.getPort()))
                .sslContext(GrpcSslContexts.forClient()
                        .keyManager(ClientKeys.certificateChain(), ClientKeys.privateKey())
                        .trustManager(TrustCertificate.getCertificate())
                        .build()).build();
        this.clientFactory = clientFactory;
    }

    /**
     * Create a gRPC stub
     * @return An instance of {@link GrpcClient}
     */
    @Override
    public final Client getClient() {
        // Each call builds a new stub over the one shared channel, so close affects all of them.
        return clientFactory.apply(channel);
    }

    /**
     * Close the gRPC stub & channel
     */
    @Override
    public final void release() {
        // Waits at most 3 s; calls still running after that are not cancelled here.
        try {
            if (channel != null)
                channel.shutdown().awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            //it is okay to ignore this exception
        }
    }
}
