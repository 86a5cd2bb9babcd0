package com.zalviren.cover.service.assertion.bridge;

import com.zalviren.assertion.AssertionSuggestions;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerServer.AnalysisTimeout;
import com.zalviren.cover.service.analyzer.bridge.StackTraceInterceptor;
import com.zalviren.cover.service.server.GrpcServerHost;

import com.google.protobuf.DynamicMessage;

import io.grpc.stub.StreamObserver;

import java.time.Duration;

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
    private final AnalysisTimeout timeout;

    SuggestionHandler(int lifespan) {
      this.timeout = new AnalysisTimeout(Duration.ofSeconds(lifespan));
    }

    boolean isTimedOut() {
      return timeout.isTimedOut();
    }

    @Override
    public final void ping(StreamObserver<DynamicMessage> responseObserver) {
      timeout.enter();
      responseObserver.onNext(DynamicMessage.getDefaultInstance(AssertionServiceProto.emptyDescriptor));
      responseObserver.onCompleted();
      timeout.exit();
    }

    @Override
    public final void getAssertionSuggestions(DynamicMessage request,
                                              StreamObserver<DynamicMessage> responseObserver) {
      timeout.enter();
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
        timeout.exit();
      }
    }
  }
}
