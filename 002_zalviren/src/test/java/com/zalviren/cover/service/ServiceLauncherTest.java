package com.zalviren.cover.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.AnalysisServiceStartupMessage;
import com.zalviren.cover.message.environment.ServiceProcessExitedUnsuccessfullyMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerClient;
import com.zalviren.cover.service.analyzer.bridge.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.zalviren.cover.service.server.GrpcServerHost;
import com.zalviren.cover.service.server.ManagedServiceClient;
import com.zalviren.cover.service.server.ServerLauncher;
import com.zalviren.cover.service.server.ServiceArguments;
import io.grpc.stub.StreamObserver;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in launching a service as a child process ({@link ServiceLauncher} with a {@link
 * ServiceDefinition}): the process is started from the definition's command line, reports its
 * port through the plug-in's monitoring server and is then reached over gRPC; closing the launcher
 * ends it. The child runs the project's service side ({@link ServerLauncher}, {@link
 * GrpcServerHost}) hosting an analyzer that only answers ping and closeAll.
 */
@Timeout(120)
public class ServiceLauncherTest {
  @TempDir Path temp;

  private final TestabilityLookup lookup = new TestabilityLookup() {
    @Override
    public Optional<TestabilityMessage> findTestabilityMessage(Member method) {
      return Optional.empty();
    }

    @Override
    public Set<Member> findMethods(String className) {
      return Collections.emptySet();
    }
  };

  /** The analyzer service's definition, started from the given jar. */
  private static final class Definition extends ServiceDefinition<AnalyzerService> {
    Definition(Path workingDirectory, Path jar) {
      super(ServiceMain.class.getName(), workingDirectory);
      setJarPath(jar.toString());
      setJavaExecutable(Paths.get(System.getProperty("java.home"), "bin", "java"));
      setTimeout(Duration.ofSeconds(20));
      setLifespan(Duration.ofMinutes(2));
    }

    @Override
    public String getServiceName() {
      return "analyzer";
    }

    @Override
    public ClientHandle<AnalyzerService> createClient(ClientConfig clientConfig) {
      return new ManagedServiceClient<>(clientConfig, AnalyzerClient::new);
    }
  }

  /** The child process: the service side's launcher with a minimal hosted analyzer. */
  public static final class ServiceMain extends ServerLauncher<GrpcServerHost<ServiceMain.Analyzer>> {
    private static volatile boolean closed;

    static final class Analyzer extends AnalyzerServiceGrpc.AnalyzerServiceImplBase {
      @Override
      public void ping(StreamObserver<EmptyMessage> observer) {
        observer.onNext(EmptyMessage.getDefaultInstance());
        observer.onCompleted();
      }

      @Override
      public void closeAll(StreamObserver<ErrorReport> observer) {
        closed = true;
        observer.onNext(ErrorReport.getDefaultInstance());
        observer.onCompleted();
      }
    }

    @Override
    protected GrpcServerHost<Analyzer> createServer(
        ServiceArguments args, com.zalviren.cover.service.client.AnalyzerClient monitor) {
      return new GrpcServerHost<Analyzer>(new Analyzer(), new io.grpc.ServerInterceptor() {
            @Override
            public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call,
                io.grpc.Metadata headers, io.grpc.ServerCallHandler<Q, R> next) {
              return next.startCall(call, headers);
            }
          }) {
        @Override
        public boolean isMonitorAlive() {
          return closed;
        }
      };
    }

    @Override
    protected String getServiceName() {
      return "analyzer";
    }

    public static void main(String[] args) {
      System.exit(new ServiceMain().runServer(args, new ServiceArguments()));
    }
  }

  /** A jar in the folder whose manifest starts the given main class on this JVM's class path. */
  public static Path serviceJar(Path dir, String mainClass) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
        Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
            .map(entry -> Paths.get(entry).toUri().toString())
            .collect(Collectors.joining(" ")));
    Path jar = dir.resolve("service.jar");
    try (OutputStream out = Files.newOutputStream(jar)) {
      new JarOutputStream(out, manifest).close();
    }
    return jar;
  }

  @Test
  void launchesTheServiceAndReachesIt() throws Exception {
    ServiceLauncher<AnalyzerService> launcher = ServiceLauncher.create(new Definition(temp, serviceJar(temp, ServiceMain.class.getName())));
    try {
      AnalyzerService client = launcher.acquireClient(lookup);
      assertTrue(client.isReady());
    } finally {
      launcher.close();
    }
  }

  @Test
  void serviceThatCannotStartIsReportedAfterThreeAttempts() throws Exception {
    Path broken = Files.write(temp.resolve("broken.jar"), new byte[] {1, 2, 3});
    ServiceLauncher<AnalyzerService> launcher = ServiceLauncher.create(new Definition(temp, broken));
    BaseException failure = assertThrows(BaseException.class, () -> launcher.acquireClient(lookup));
    AnalysisServiceStartupMessage message =
        assertInstanceOf(AnalysisServiceStartupMessage.class, failure.getBaseMessage());
    assertEquals(3, message.failureReasons.size());
    message.failureReasons.forEach(m -> assertInstanceOf(ServiceProcessExitedUnsuccessfullyMessage.class, m));
  }
}
