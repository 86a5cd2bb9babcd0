package com.zalviren.cover.service.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.service.ClientConfig;
import com.zalviren.cover.service.ClientHandle;
import com.zalviren.cover.service.ServiceClient;
import com.zalviren.cover.service.ServiceDefinition;
import com.zalviren.cover.service.ServiceLauncher;
import com.zalviren.cover.service.ServiceLauncherTest;
import com.zalviren.cover.service.assertion.Main;
import com.zalviren.cover.service.assertion.bridge.AssertionServiceGrpc;
import com.zalviren.cover.service.assertion.bridge.AssertionServiceProto;
import com.zalviren.cover.service.server.ManagedServiceClient;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The assertion-suggestion service started as its own process (its Main, from a jar, reporting to
 * the launcher's monitor) and asked over mutual TLS for the assertions at a line of a test method.
 */
@Timeout(180)
public class AssertionServiceProcessTest {

  /** A client of AssertionService over the managed channel. */
  static final class SuggestionClient implements ServiceClient {
    private final ManagedChannel channel;

    SuggestionClient(ManagedChannel channel) {
      this.channel = channel;
    }

    @Override
    public boolean isReady() {
      try {
        ClientCalls.blockingUnaryCall(channel, AssertionServiceGrpc.getPingMethod(),
            CallOptions.DEFAULT.withDeadlineAfter(1, TimeUnit.SECONDS),
            DynamicMessage.getDefaultInstance(AssertionServiceProto.emptyDescriptor));
        return true;
      } catch (StatusRuntimeException e) {
        return false;
      }
    }

    @Override
    public void closeService() {}

    List<?> suggest(String signature, int line, String applicationClasspath, String classes) {
      Descriptor request = AssertionServiceProto.requestDescriptor;
      DynamicMessage response = ClientCalls.blockingUnaryCall(channel,
          AssertionServiceGrpc.getGetAssertionSuggestionsMethod(), CallOptions.DEFAULT,
          DynamicMessage.newBuilder(request)
              .setField(request.findFieldByName("method_signature"), signature)
              .setField(request.findFieldByName("line_number"), line)
              .addRepeatedField(request.findFieldByName("full_classpath"), classes)
              .addRepeatedField(request.findFieldByName("application_classpath"), applicationClasspath)
              .setField(request.findFieldByName("index_database"), classes)
              .build());
      return (List<?>) response.getField(AssertionServiceProto.responseDescriptor.findFieldByName("results"));
    }
  }

  @Test
  void theServiceSuggestsAssertionsForTheLocalsAtALine(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("src/demo/CartTest.java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, "package demo;\nimport java.util.*;\npublic class CartTest {\n"
        + "  public void testAdd() {\n"
        + "    int count = 2 + 1;\n"
        + "    String name = \"pen\";\n"
        + "    List<String> items = new ArrayList<>(List.of(name, name));\n"
        + "    items.clear();\n"
        + "  }\n}\n");
    Path classes = Files.createDirectories(dir.resolve("classes"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-g", "-d", classes.toString(), source.toString()));

    ServiceDefinition<SuggestionClient> definition =
        new ServiceDefinition<SuggestionClient>(Main.class.getName(), dir) {
          @Override
          public String getServiceName() {
            return "assertion-suggestion";
          }

          @Override
          public ClientHandle<SuggestionClient> createClient(ClientConfig config) {
            return new ManagedServiceClient<>(config, SuggestionClient::new);
          }
        };
    definition.setJarPath(ServiceLauncherTest.serviceJar(dir, Main.class.getName()).toString())
        .setJavaExecutable(Paths.get(System.getProperty("java.home"), "bin", "java"))
        .setTimeout(Duration.ofSeconds(60))
        .setLifespan(Duration.ofMinutes(2))
        .setJvmArguments(List.of("--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
            "-Dcom.zalviren.springIsolationJar=" + dir.resolve("isolation.jar").toUri()));
    ServiceLauncher<SuggestionClient> launcher = ServiceLauncher.create(definition);
    try {
      SuggestionClient client = launcher.acquireClient(null);
      // line 8 (items.clear()): the test runs with its locals recorded where that line begins
      assertEquals(List.of("assertEquals(3, count);", "assertEquals(\"pen\", name);",
              "assertEquals(2, items.size());"),
          client.suggest("demo.CartTest.testAdd:()V", 8, classes.toString(), classes.toString()));
      // the class is not on the application class path: the code's own error
      StatusRuntimeException error = assertThrows(StatusRuntimeException.class,
          () -> client.suggest("demo.CartTest.testAdd:()V", 8, dir.toString(), classes.toString()));
      assertTrue(error.getStatus().getDescription().contains(
          "Class name demo.CartTest couldn't be found in [[" + dir + "]]"), error.toString());
      assertTrue(client.isReady());
    } finally {
      launcher.close();
    }
  }
}
