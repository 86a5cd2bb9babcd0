/*
 * Stand-in for the OpenAI completions service (POST /v1/completions), the outside server that the
 * remote AI client (001 cover.remote_ai.client.openai.OpenAiClient) calls; it can't be had here. The
 * client is pointed at it by the system property cover.remote_ai.endpoint. It answers in the form the
 * client reads (choices[].text, usage), with a completion made from the prompt it got: a test class
 * named as the prompt's instruction asks, one test per method it names, for the class it names.
 */
package com.zalviren.stubs.completions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CompletionsServer {
  private static final Pattern INSTRUCTION = Pattern.compile(
      "Write a (JUnit Jupiter|JUnit 4) test called (\\S+) for (.+?) in the (\\S+) Java class\\.");
  private static final Pattern METHOD = Pattern.compile("the method (\\S+)|the (\\S+) constructor");
  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpServer server;

  private CompletionsServer(HttpServer server) {
    this.server = server;
  }

  /** Starts the service on the loopback interface; port 0 takes a free port. */
  public static CompletionsServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/completions", CompletionsServer::answer);
    server.start();
    return new CompletionsServer(server);
  }

  /** The address to set as cover.remote_ai.endpoint. */
  public String getEndpoint() {
    return "http://localhost:" + server.getAddress().getPort() + "/v1/completions";
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    CompletionsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
    System.out.println("completions stand-in at " + server.getEndpoint());
  }

  private static void answer(HttpExchange exchange) throws IOException {
    JsonNode request = JSON.readTree(exchange.getRequestBody());
    String prompt = request.path("prompt").asText();
    Matcher instruction = INSTRUCTION.matcher(prompt);
    int status;
    ObjectNode body = JSON.createObjectNode();
    if (!"POST".equals(exchange.getRequestMethod()) || !instruction.find()) {
      status = 400;
      body.putObject("error").put("message", "no test instruction in the prompt");
    } else {
      status = 200;
      String text = testClass(instruction.group(1).equals("JUnit Jupiter"), instruction.group(2),
          instruction.group(3), instruction.group(4));
      body.putArray("choices").addObject().put("text", text).put("index", 0);
      int promptTokens = prompt.split("\\s+").length;
      int completionTokens = text.split("\\s+").length;
      body.putObject("usage").put("prompt_tokens", promptTokens)
          .put("completion_tokens", completionTokens)
          .put("total_tokens", promptTokens + completionTokens);
    }
    byte[] bytes = JSON.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** A test class checking that the class under test declares each method the prompt names. */
  private static String testClass(boolean jupiter, String testName, String methods, String className) {
    StringBuilder text = new StringBuilder();
    text.append(jupiter ? "import org.junit.jupiter.api.Test;\n" : "import org.junit.Test;\n");
    text.append(jupiter ? "import static org.junit.jupiter.api.Assertions.assertTrue;\n"
        : "import static org.junit.Assert.assertTrue;\n");
    text.append("\npublic class ").append(testName).append(" {\n");
    Matcher method = METHOD.matcher(methods);
    while (method.find()) {
      boolean constructor = method.group(1) == null;
      String name = constructor ? className : method.group(1);
      text.append("  @Test\n  public void test").append(Character.toUpperCase(name.charAt(0)))
          .append(name.substring(1)).append("() {\n    assertTrue(");
      text.append(constructor ? className + ".class.getDeclaredConstructors().length > 0"
          : "java.util.Arrays.stream(" + className + ".class.getDeclaredMethods()).anyMatch(m -> m.getName().equals(\""
              + name + "\"))");
      text.append(");\n  }\n");
    }
    return text.append("}\n").toString();
  }
}
