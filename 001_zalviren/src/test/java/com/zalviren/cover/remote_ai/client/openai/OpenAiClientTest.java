package com.zalviren.cover.remote_ai.client.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.imports.ImportRewriter;
import com.zalviren.cover.remote_ai.client.prompt.SourceIndex;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.stubs.completions.CompletionsServer;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.typeresolve.TypeResolver;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.translator.CompilationUnitWrapper;

import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote AI client's round trip (prompt, completions service, test case) against the stand-in. */
class OpenAiClientTest {
  private static final List<String> CLASSES = Collections.singletonList("demo.Greeter");

  /** The class index the analyzer's session hands in; here it knows the one project class. */
  private static ClassInfoIndex index() {
    return (ClassInfoIndex) Proxy.newProxyInstance(ClassInfoIndex.class.getClassLoader(),
        new Class<?>[] {ClassInfoIndex.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "locateClassFile":
              return Paths.get(((String) args[0]).replace('.', '/') + ".java");
            case "findClasses":
              return CLASSES.stream().filter((Predicate<String>) args[0]).collect(Collectors.toList());
            default:
              return method.getReturnType() == Map.class ? Collections.emptyMap()
                  : method.getReturnType() == Set.class ? Collections.emptySet() : Collections.emptyList();
          }
        });
  }

  @Test
  void aTestIsBuiltFromTheServiceAnswer(@TempDir Path project) throws Exception {
    Path source = project.resolve("src/main/java/demo/Greeter.java");
    Files.createDirectories(source.getParent());
    Files.write(source, "package demo;\n\npublic class Greeter {\n  public String greet(String name) {\n    return \"Hello \" + name;\n  }\n}\n".getBytes());
    Path classes = Files.createDirectories(project.resolve("classes"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
    Configuration configuration = Configuration.buildConfiguration(project, Classpath.parseClasspath(classes.toString()));
    MethodGroup group = new MethodGroup(MethodSignature.parse("demo.Greeter.greet:(Ljava/lang/String;)Ljava/lang/String;"));
    ClassInfoIndex index = index();

    CompletionsServer server = CompletionsServer.start(0);
    System.setProperty("cover.remote_ai.endpoint", server.getEndpoint());
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()})) {
      OpenAiClient client = new OpenAiClient();
      RemoteAiRequest request = client.buildRequest(group, configuration, index, new SourceIndex(index, configuration));
      assertTrue(((OpenAiRequest) request).getPrompt().contains("return \"Hello \" + name;"));
      RemoteAiResponse response = client.send(request);
      TypeResolver resolver = new TypeResolver() {
        @Override
        public Bound resolveVariable(TypeVariable<?> variable, Set<Type> visited) {
          return Bound.OBJECT;
        }
      };
      TestCase test = client.convertResponse(configuration, index, new ClassLoaderProvider(loader), resolver, group, response);

      CompilationUnitWrapper unit = new CompilationUnitWrapper(test.getTir());
      assertEquals("demo", unit.getPackage().getName().getFullyQualifiedName());
      assertEquals("GreeterExamplesoftTest", unit.getType().getName().getIdentifier());
      assertEquals(Arrays.asList("testGreet"), Arrays.stream(unit.getType().getMethods())
          .map(m -> m.getName().getIdentifier()).collect(Collectors.toList()));
    } finally {
      server.stop();
      System.clearProperty("cover.remote_ai.endpoint");
    }
  }

  @Test
  void anAnswerWithoutImportsGetsItsPackage(@TempDir Path project) throws Exception {
    String source = addMissingImports(project,
        "public class GreeterTest {\n  @org.junit.Test\n  public void testGreet() {\n  }\n}\n", "demo");
    assertTrue(source.startsWith("package demo;"), source);
  }

  @Test
  void anAnswerForTheDefaultPackageGetsItsImports(@TempDir Path project) throws Exception {
    String source = addMissingImports(project,
        "public class GreeterTest {\n  public void testGreet() {\n    Greeter greeter = null;\n  }\n}\n", "");
    assertTrue(source.startsWith("import demo.Greeter;"), source);
  }

  /** The answer's source as ImportRewriter completes it for a project with no class path of its own. */
  private static String addMissingImports(Path project, String answer, String packageName) throws Exception {
    Configuration configuration =
        Configuration.buildConfiguration(project, Classpath.parseClasspath(project.toString()));
    return ImportRewriter.addMissingImports(answer, packageName, configuration, index());
  }

  @Test
  void anUnreachableServiceIsReportedAsUnexpected() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    System.setProperty("cover.remote_ai.endpoint", "http://localhost:" + port + "/v1/completions");
    try {
      BaseException error = assertThrows(BaseException.class, () -> new OpenAiClient().send(new OpenAiRequest("Write a test")));
      assertTrue(error.getMessage().startsWith("Unexpected error: "), error.getMessage());
      assertTrue(error.getMessage().contains("Connection refused"), error.getMessage());
    } finally {
      System.clearProperty("cover.remote_ai.endpoint");
    }
  }
}
