package com.zalviren.cover.service.assertion.bridge;

import com.zalviren.assertion.AssertionSuggestions;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.service.analyzer.bridge.StackTraceInterceptor;
import com.zalviren.cover.service.server.GrpcServerHost;

import com.google.protobuf.DynamicMessage;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/** Serves the assertion suggestions of {@link AssertionSuggestions} over gRPC. */
public class AssertionServer extends GrpcServerHost<AssertionServer.SuggestionHandler> {
  private static final Logger logger = LogSupport.getLogger(AssertionServer.class);

  /**
   * @param lifespan the seconds the service stays up while idle.
   */
  public AssertionServer(int lifespan) {
    // The interceptor puts the stack trace into the description of otherwise bare UNKNOWN failures.
    super(new SuggestionHandler(lifespan), new StackTraceInterceptor());
  }

  @Override
  public final boolean isMonitorAlive() {
    // True once the service has been idle past its lifespan with no request in progress.
    return service.isTimedOut();
  }

  public static final class SuggestionHandler extends AssertionServiceGrpc.AssertionServiceImplBase {
    private final long lifespanMillis;
    private final AtomicInteger activeRequests = new AtomicInteger(0);
    private volatile long lastUsed = System.currentTimeMillis();

    SuggestionHandler(int lifespan) {
      this.lifespanMillis = lifespan * 1000L;
    }

    boolean isTimedOut() {
      return activeRequests.get() == 0 && System.currentTimeMillis() - lastUsed > lifespanMillis;
    }

    private void enter() {
      lastUsed = System.currentTimeMillis();
      activeRequests.incrementAndGet();
    }

    private void exit() {
      lastUsed = System.currentTimeMillis();
      activeRequests.decrementAndGet();
    }

    @Override
    public final void ping(StreamObserver<DynamicMessage> responseObserver) {
      enter();
      responseObserver.onNext(DynamicMessage.getDefaultInstance(AssertionServiceProto.emptyDescriptor));
      responseObserver.onCompleted();
      exit();
    }

    @Override
    public final void getAssertionSuggestions(DynamicMessage request,
                                              StreamObserver<DynamicMessage> responseObserver) {
      enter();
      try {
        responseObserver.onNext(AssertionServiceProto.toResponse(
            new AssertionSuggestions().getAssertionSuggestions(AssertionServiceProto.toConfig(request))));
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError e) {
        throw e;
      } catch (Throwable throwable) {
        logger.info("Assertion suggestion failed", throwable);
        responseObserver.onError(throwable);
      } finally {
        exit();
      }
    }
  }
}
