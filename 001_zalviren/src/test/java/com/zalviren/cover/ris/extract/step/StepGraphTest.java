package com.zalviren.cover.ris.extract.step;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.ris.SampleRecording;
import com.zalviren.cover.ris.arrange.ArrangeAction;
import com.zalviren.cover.ris.arrange.ClassCandidateResolver;
import com.zalviren.cover.ris.arrange.FlowArranger;
import com.zalviren.cover.ris.arrange.ReflectiveCallFixer;
import com.zalviren.cover.ris.arrange.SpringObjectStep;
import com.zalviren.cover.ris.arrange.StepRunner;
import com.zalviren.cover.ris.arrange.TimeoutStepAction;
import com.zalviren.cover.ris.arrange2.ArrangeGenerator;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.extract.TestPrinter;
import com.zalviren.cover.ris.extract.strategy.DirectCallStrategy;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.InstanceInvocation;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.cover.ris.trace.TraceReader;
import com.zalviren.cover.ris.transform.shadow.ShadowStepResolver;
import com.zalviren.cover.sandbox.execution.WorkerThread;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.translator.TestClassGenerator;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StepGraphTest {

  @TempDir static Path dir;

  /** The recorded calls on the sample's Shop, main left out, in the order of the trace. */
  private static final List<Invocation2> calls = new ArrayList<>();

  private static SpringContextModel model;

  private static Path trace;

  private static Path traceRoot;

  @BeforeAll
  @Timeout(120)
  static void recordSample() throws Exception {
    traceRoot = SampleRecording.record(dir);
    trace = new TraceRoot(traceRoot).openSelectedTrace().getRoot();
    model = SpringContextModel.load(trace);
    for (Event event : model) {
      if (event instanceof Invocation2 && ((Invocation2) event).method.className.equals("sample.Shop")
          && !((Invocation2) event).method.methodName.equals("main")) {
        calls.add((Invocation2) event);
      }
    }
  }

  /** The class index answers only which members a test may call: the public ones. */
  private static ClassInfoIndex publicMembers() {
    return (ClassInfoIndex) Proxy.newProxyInstance(ClassInfoIndex.class.getClassLoader(),
        new Class<?>[] {ClassInfoIndex.class}, (proxy, method, args) -> {
          if (method.getName().equals("isAccessibleMethod")) {
            return Modifier.isPublic(((Executable) args[0]).getModifiers());
          }
          throw new UnsupportedOperationException(method.getName());
        });
  }

  /** Adds the recorded call with its constant arguments, and makes its result stand for later uses. */
  private static Call addCall(GraphEditor editor, Invocation2 invocation, Node2 preceding) {
    for (Tag argument : invocation.arguments) {
      if (argument instanceof ObjectValue) {
        editor.registerStep(argument, editor.constantStep(((ObjectValue) argument).value));
      }
    }
    Call call = editor.invocationStep(invocation, preceding);
    if (!invocation.isThrowing()) {
      editor.registerStep(invocation.getResult(), call);
    }
    return call;
  }

  /** The sample's recorded calls on its Shop become the steps of a test, each on the node of its receiver. */
  @Test
  void aRecordedRunBecomesTheStepsOfATest() {
    StepGraph graph = new StepGraph();
    GraphEditor editor = graph.edit();
    calls.forEach(invocation -> addCall(editor, invocation, null));

    List<Call> steps = graph.getCalls();
    assertEquals("[<init>, add, add, total, total, discount, twice, discount]",
        steps.stream().map(call -> call.method.methodName).collect(Collectors.toList()).toString());
    // add returns this: the second add and total are made on the first add's result.
    assertSame(steps.get(0), steps.get(1).target);
    assertSame(steps.get(1), steps.get(2).target);
    assertSame(steps.get(2), steps.get(3).target);
    assertEquals("apple", ((Literal) steps.get(1).operands[0]).value);
    // A node still in use cannot be removed.
    assertThrows(IllegalArgumentException.class, () -> graph.remove(steps.get(0)));
  }

  /** A mock's stub is reported only once the calls that build its return value have been. */
  @Test
  void aStubComesAfterTheCallsOfItsResult() {
    StepGraph graph = new StepGraph();
    GraphEditor editor = graph.edit();
    InstanceInvocation total = (InstanceInvocation) calls.get(3);
    Rule shop = editor.mockBean(total.target, "sample.Shop");
    addCall(editor, total, shop);
    Call discount = addCall(editor, calls.get(5), null);
    Condition stub = shop.stubFor(total.method);
    stub.thenReturn(total, discount);

    List<String> lines = List.of(graph.toString().split(System.lineSeparator()));
    int discountLine = lines.indexOf(" " + discount);
    assertTrue(discountLine > 0, lines.toString());
    assertEquals(discountLine + 1, lines.indexOf(" " + stub), lines.toString());
    assertEquals(1, graph.replaceOperand(discount, discount));
  }

  /** An empty array inside another gets its type from that use, without resolving itself again. */
  @Test
  void anEmptyArrayInsideAnotherIsResolved() {
    StepGraph graph = new StepGraph();
    ArrayValue inner = new ArrayValue(0, new Tag[0]);
    Declaration empty = graph.edit().constructorStep(inner);
    graph.edit().constructorStep(new ArrayValue(1, new Tag[] {inner}), empty);
    ShadowStepResolver resolver = new ShadowStepResolver(getClass().getClassLoader(), null, null, null, "sample");
    assertDoesNotThrow(() -> resolver.resolveType(empty));
  }

  /** A call of a method no test may call (package-private twice), overriding none, is typed by that method. */
  @Test
  void aCallOfAMethodNoTestMayCallIsTypedByThatMethod() throws Exception {
    Call twice = addCall(new StepGraph().edit(), calls.get(6), null);
    try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("classes").toUri().toURL()}, null)) {
      ShadowStepResolver resolver = new ShadowStepResolver(loader, publicMembers(), null, null, "sample");
      assertEquals(int.class, resolver.resolveType(twice).getRawClass());
    }
  }

  /** For a target call whose receiver the graph lacks, the flow is extracted: the recorded constructor makes it. */
  @Test
  void theFlowOfATargetCallIsExtracted() throws Exception {
    Path classes = dir.resolve("classes");
    StepGraph graph = new StepGraph();
    Call add = addCall(graph.edit(), calls.get(1), null);
    ClassInfoIndex index = publicMembers();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, null)) {
      TestDocument document = new TestDocument(calls.get(1), model, index, graph, null);
      new FlowArranger(document, new DirectCallStrategy(model, loader, index, "sample.Shop", false)).arrange();
    }

    List<Call> steps = graph.getCalls();
    assertEquals("[<init>, add]", steps.stream().map(call -> call.method.methodName).collect(Collectors.toList()).toString());
    assertSame(steps.get(0), add.target);
    assertTrue(graph.getAssignments().isEmpty(), graph.toString());
  }

  /**
   * The recorded call of total() is extracted into a test: the shop is made by its recorded
   * constructor and given the recorded adds, then written as TIR and printed as Java source; the
   * steps run as the extraction's TestPrinter chains them.
   */
  @Test
  void aRecordedCallIsExtractedIntoATest() throws Exception {
    try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("classes").toUri().toURL()}, null)) {
      SpringContextModel recorded = SpringContextModel.load(trace, loader);
      Invocation2 total = calls.get(3);
      Tir tir = new Tir(new ClassLoaderProvider(loader));
      TestDocument document = new TestDocument(total, recorded, publicMembers(), new StepGraph(), tir);
      ExtractionOptions options = ExtractionOptions.builder().build();
      new StepRunner(new ArrangeAction(null, options), new ClassCandidateResolver(document),
          new ArrangeGenerator(document, options, false), new ReflectiveCallFixer()).runSteps(document);

      assertEquals("total", tir.getSingleAct().getMutType().getName());
      String source = TestClassGenerator.generate(Settings.JUnit4point7to12, new TestCase(tir, null));
      assertTrue(source.contains("    Shop shop = new Shop();\n    shop.add(\"apple\", 3);\n"
          + "    shop.add(\"pear\", 5);\n"), source);
      assertTrue(source.contains("shop.total();"), source);

      // The next step runs the test for its assertions: the run opens the isolation class loader
      // (a jar without Mockito serves a test without mocks) and stops at the sandbox's hidden
      // rules, leaving the document's test as it was.
      System.setProperty("com.zalviren.springIsolationJar", dir.resolve("isolation.jar").toUri().toString());
      assertThrows(LinkageError.class, () -> new TimeoutStepAction(Duration.ofSeconds(2), null).execute(document));
      assertSame(tir, document.tir);

      // The last step forces the mocks of the configured prefixes, but never on the instance under test.
      new SpringObjectStep(null, ExtractionOptions.builder().withCollection(List.of("sample")).build()).execute(document);
      assertNotSame(tir, document.tir);
      String forced = TestClassGenerator.generate(Settings.JUnit4point7to12, new TestCase(document.tir, null));
      assertTrue(forced.contains("    Shop shop = new Shop();\n"), forced);
    }
  }

  /**
   * The program's own path: TestPrinter, made on a sandbox worker for the recorded total() call,
   * stops at its first check, whether the worker runs user code, where the sandbox opens its hidden
   * rules (the code's own error, kept as the cause of every later use of the sandbox).
   */
  @Test
  void theRecordedCallGoesThroughTestPrinterUpToTheSandbox() throws Exception {
    try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("classes").toUri().toURL()}, null)) {
      TraceReader reader = TraceReader.open(traceRoot, loader);
      ExtractionOptions options = ExtractionOptions.builder().build();
      LinkageError error = assertThrows(LinkageError.class, () -> WorkerThread.callWorkerThread(loader,
          () -> TestPrinter.create(reader, publicMembers(), options).printTests(calls.get(3).method)));
      assertTrue(String.valueOf(error.getCause()).contains("Failed to parse internal rules"), error.toString());
    }
  }

  /** A trace whose tape cannot be read fails on every request, not only on the first. */
  @Test
  void aTraceThatFailsToLoadFailsAgainWhenAskedAgain() throws Exception {
    Path copy = dir.resolve("copy");
    try (Stream<Path> files = Files.walk(traceRoot)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, copy.resolve(traceRoot.relativize(file).toString()));
      }
    }
    Files.delete(copy.resolve(traceRoot.relativize(trace).toString()).resolve("tape"));
    TraceReader reader = TraceReader.open(copy, ClassLoader.getSystemClassLoader());
    assertThrows(BaseException.class, () -> reader.resolve(calls.get(3).method));
    assertThrows(BaseException.class, () -> reader.resolve(calls.get(3).method));
  }
}
