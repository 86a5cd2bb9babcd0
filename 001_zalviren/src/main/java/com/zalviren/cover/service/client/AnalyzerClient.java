/*
 * Connects over a plaintext gRPC channel to a callback service on the loopback address at a given
 * port, and exposes that service as a byte sink and a remote method lookup. The only state is one
 * future stub, and every method uses it. write, ping, tryPing, sendPort and findMessage each send
 * one unary call and block on its future. write and sendPort swallow delivery failures, and the
 * ping methods turn every failure into false. findMessage passes its exceptions up to the caller.
 * findMethods hands the shared stub to RemoteMethodLookup.fetchMethods.
 */
package com.zalviren.cover.service.client;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.ByteSink;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.client.message.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.client.message.EmptyMessage;
import com.zalviren.cover.service.client.message.MethodReference;
import com.zalviren.cover.service.client.message.PortMessage;
import com.zalviren.cover.service.client.message.ResultJsonMessage;
import com.zalviren.cover.service.client.message.SerializedEvent;
import com.zalviren.cover.service.coverage.RemoteMethodLookup;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;

import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Client for the callback gRPC service listening on the loopback interface.
 */
public class AnalyzerClient implements ByteSink, RemoteMethodLookup {

  private static final Logger LOG = LogSupport.getLogger(AnalyzerClient.class);
  /**
   * Holds the channel and its default call options; write, sendPort and findMessage build their
   * calls from getChannel() and getCallOptions(), so they run with the stub's default options.
   */
  private final ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub stub;

  public AnalyzerClient(final int port) {
    final Duration defaultKeepAliveTime = Duration.ofSeconds(5);
    // The channel is built once per client and reaches only the loopback address; usePlaintext
    // means no TLS is negotiated.
    this.stub = ClientCallbackServiceGrpc.newFutureStub(
        NettyChannelBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .usePlaintext()
            .build());
  }

  @Override
  public final void write(final byte[] bytes) {
    try {
      // ByteString.copyFrom copies the array, so a caller reusing its buffer after write returns
      // cannot change the event.
      final SerializedEvent event = SerializedEvent.newBuilder().setSerializedEvent(ByteString.copyFrom(bytes)).build();
      // The call is created directly from the log method descriptor; get() blocks until the server
      // answers, so write is synchronous per event.
      ClientCalls.futureUnaryCall(this.stub.getChannel()
          .newCall(ClientCallbackServiceGrpc.getLogMethod(), this.stub.getCallOptions()), event).get();
    } catch (InterruptedException | ExecutionException e) {
      // Failed deliveries are dropped silently; an interruption is passed on to the caller's thread.
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that get() cleared, so code higher up the caller's thread
        // can still see the interruption.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for the channel to become ready before sending; a null timeout waits with no limit.
   */
  public final boolean ping(@Nullable final Duration timeout) {
    return this.pingWithOptions(true, timeout);
  }

  private boolean pingWithOptions(final boolean waitForReady, @Nullable final Duration timeout) {
    try {
      // withWaitForReady queues the RPC until the channel connects instead of failing fast while
      // it is still connecting.
      ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub targetStub = waitForReady
          ? this.stub.withWaitForReady()
          : this.stub;
      ListenableFuture<?> future = targetStub.ping(EmptyMessage.getDefaultInstance());
      if (timeout != null) {
        // The timeout is cut to whole milliseconds: Duration.ofSeconds(2) waits 2000 ms, while 500
        // microseconds becomes 0 and succeeds only if the reply is already there.
        future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
      } else {
        future.get();
      }
      return true;
    } catch (InterruptedException | ExecutionException | TimeoutException | StatusRuntimeException ex) {
      // Interruption, a failed RPC, a timeout or a status error all map to false.
      return false;
    }
  }

  /**
   * BEWARE this call (unlike `ping` call) does not wait for connection to be
   * ready, so it may return false while connection is still being established
   *
   * @param timeout The amount of time to wait for a ping.
   * @return true if a ping was received within the timeout, false otherwise.
   */
  public final boolean tryPing(final Duration timeout) {
    try {
      // waitForReady is false here, so the ping fails at once if the channel is not yet connected.
      return this.pingWithOptions(false, timeout);
    } catch (Exception e) {
      // Catches every exception, beyond the ones pingWithOptions already handles, so tryPing only
      // reports true or false.
      return false;
    }
  }

  public final void sendPort(final int port) {
    try {
      final PortMessage message = PortMessage.newBuilder().setPort(port).build();
      // Blocks until the server acknowledges; failures are logged and not rethrown, so the caller
      // cannot tell a lost port message from a delivered one.
      ClientCalls.futureUnaryCall(this.stub.getChannel()
          .newCall(ClientCallbackServiceGrpc.getSendPortMethod(), this.stub.getCallOptions()), message).get();
    } catch (final InterruptedException | ExecutionException e) {
      LOG.error("Attempt to send port value failed", e);
    }
  }

  public final Optional<TestabilityMessage> findMessage(final MethodSignature signature)
      throws InterruptedException, ExecutionException {
    // Copies class name, method name and descriptor from the signature into the request.
    final MethodReference mref = MethodReference.newBuilder().setClassName(signature.getClassName())
        .setMethodName(signature.getMethodName()).setMethodDescriptor(signature.getDescriptor()).build();
    // Unlike write and sendPort, this lets InterruptedException and ExecutionException reach the
    // caller.
    ResultJsonMessage result = ClientCalls.futureUnaryCall(this.stub.getChannel()
        .newCall(ClientCallbackServiceGrpc.getTestabilityMethod(), this.stub.getCallOptions()), mref).get();
    String json = result.getResultJson();
    // An empty or whitespace-only JSON reply means the server has no result, giving an empty
    // Optional. Any other reply is parsed and cast to TestabilityMessage.
    if (!StringUtils.isBlank(json)) {
      return Optional.of((TestabilityMessage) BaseMessage.fromJson(json));
    } else {
      return Optional.empty();
    }
  }

  public final Set<MethodSignature> findMethods(String className)
      throws InterruptedException, ExecutionException {
    return RemoteMethodLookup.fetchMethods(this.stub, className);
  }

}
