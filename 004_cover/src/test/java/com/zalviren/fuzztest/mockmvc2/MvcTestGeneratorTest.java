package com.zalviren.fuzztest.mockmvc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.analysis.dummy.AnalysisResultParser;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.cover.spring.SpringFrameworkAttribute;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.InstanceCache;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.mockmvc.MockMvcTestGenerator;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.serial.ReportCache;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.lang.reflect.Executable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * A Spring controller method's MockMvc scenario, its parts joined as SpringContextScenario joins
 * them: the Spring proxy of the user's class loader (the isolation jar's factories over it), the
 * engine with its value providers, MvcTestGenerator's reading of the mapping and the parameters,
 * the test MockMvcTestGenerator makes of it, then the scenario's loop, which runs the test in the
 * sandbox and stops at the sandbox's hidden rules.
 */
class MvcTestGeneratorTest {

  @Test
  void controllerMethodGetsItsMockMvcTestAndTheLoopStopsAtTheSandbox(@TempDir Path tmp)
      throws Exception {
    Path classes = compile(tmp, "GreetingController",
        " @RestController @RequestMapping(\"/greetings\") public class GreetingController {"
        + " @GetMapping(\"/{name}\") public String greet(@PathVariable(\"name\") String name,"
        + " @RequestParam(\"times\") int times) { return name.repeat(times); } }");
    // the user's class loader as FuzzSession makes it; Spring comes from its parent
    Classpath classpath = Classpath.buildClasspath().withEntries(classes);
    ClassLoader userLoader = InMemoryClassLoader.createFromClasspath(classpath);
    Class<?> controller = userLoader.loadClass("web.GreetingController");
    ArgumentFlags testCase = ArgumentFlags.ofDeclaringClass(
        controller.getMethod("greet", String.class, int.class));
    // the class index with an empty report cache in place of the hidden pre-built one
    ClassInfoIndex index = new InstanceCache() {
      @Override
      protected ClasspathIndex createInstance(Classpath path, MethodSpecification spec) {
        return new ClasspathIndexImpl(path, spec, new ReportCache(), true);
      }
    }.indexAsync("web", classpath, new MethodSpecification()).get();

    SpringProxy spring = SpringProxy.create(userLoader);
    ClassLoaderProvider loader = new ClassLoaderProvider(userLoader);
    FuzzTestEngine engine = FuzzTestEngine.builder(loader, "web", tmp, controller)
        .setIndex(index)
        .setMockingDecider(new AnalysisResultParser(MockabilityRule.createDefaultRules(
            controller, true, true, false, true, Set.of(), List.of()), controller))
        .setAgentConfig(spring)
        .build();
    MvcTestGenerator generator = MvcTestGenerator.create(spring, userLoader);
    UnstubbedCalls request = generator.generate(testCase.getDeclaringType(), testCase,
        new FactoryMethodProvider(ClassNames.getPackageName(controller), userLoader, index),
        5000, index, engine.getMemberProvider(), 5, tmp);
    engine.addStrategy(request);
    Attribute attribute = SpringFrameworkAttribute.create(BeanSetupRegistry.create(
        loader.forName(controller.getName()), spring.getSpringFactories()), type -> true);
    List<Tir> tests = new MockMvcTestGenerator(generator, engine, request, attribute,
        new SpringAttributeFactory(userLoader), engine.getExpressionPredicate())
        .generateInputs(ReplacementPair.of(testCase, null), Integer.MAX_VALUE);

    // the act: MockMvcBuilders.standaloneSetup(new GreetingController()).build().perform(
    //   MockMvcRequestBuilders.get("/greetings/{name}", "Name").param("times", valueOf(1)))
    assertEquals(1, tests.size());
    ActStep perform = tests.get(0).getActStep();
    assertEquals(MockMvc.class.getMethod("perform", RequestBuilder.class), method(perform));
    ActStep build = (ActStep) perform.getReceiver();
    ActStep setup = (ActStep) build.getReceiver();
    assertEquals(MockMvcBuilders.class.getMethod("standaloneSetup", Object[].class),
        method(setup));
    Step instance = ((ArrayLiteral) setup.getArguments().get(0)).children()[0];
    assertEquals(controller.getConstructor(), method((ActStep) instance));
    ActStep param = (ActStep) perform.getArguments().get(0);
    assertEquals(MockHttpServletRequestBuilder.class.getMethod("param", String.class,
        String[].class), method(param));
    assertEquals("times", value(param.getArguments().get(0)));
    ActStep get = (ActStep) param.getReceiver();
    assertEquals(MockMvcRequestBuilders.class.getMethod("get", String.class, Object[].class),
        method(get));
    assertEquals(List.of("/greetings/{name}", List.of("Name")), get.getArguments().stream()
        .map(MvcTestGeneratorTest::value).collect(Collectors.toList()));

    // the scenario's loop runs each test through TirExecutor in the sandbox: the sandbox's
    // security manager reads the hidden internal rules, fails, and the loop ends with it
    RefinementLoop loop = new RefinementLoop(new FuzzSession.RunnerSettings(
        Configuration.buildConfiguration(tmp, classpath)), engine, testCase, null);
    LinkageError stop = assertThrows(LinkageError.class, () -> loop.refine(tests, 3, false));
    assertTrue(stop.getMessage().contains("cover.sandbox.guard.Sandbox"), stop.getMessage());
  }

  @Test
  void inlinePatternsOfTheRouteStayInTheirPathVariables(@TempDir Path tmp) throws Exception {
    Path classes = compile(tmp, "ItemController", " @RestController public class ItemController {"
        + " @GetMapping(\"/items/{id:[0-9]{3}}\")"
        + " public String item(@PathVariable(\"id\") String id) { return id; }"
        + " @GetMapping(\"/all/{page:[0-9]+}\") public String all() { return \"\"; } }");
    ClassLoader userLoader =
        InMemoryClassLoader.createFromClasspath(Classpath.buildClasspath().withEntries(classes));
    Class<?> controller = userLoader.loadClass("web.ItemController");
    SpringProxy spring = SpringProxy.create(userLoader);

    RouteTemplate item = RouteTemplate.fromMapping(
        ArgumentFlags.ofDeclaringClass(controller.getMethod("item", String.class)),
        spring.getSpringConstructor(), spring.getSpringFactories());
    assertEquals("/items/{id:[0-9]{3}}", item.route);
    assertEquals(List.of("id"),
        item.params.stream().map(param -> param.name).collect(Collectors.toList()));
    // a path variable with no parameter of its name gets its fixed value, pattern and all
    assertEquals("/all/42", RouteTemplate.fromMapping(
        ArgumentFlags.ofDeclaringClass(controller.getMethod("all")),
        spring.getSpringConstructor(), spring.getSpringFactories()).route);
  }

  /** Compiles web.NAME, with Spring's web annotations imported, into tmp's classes folder. */
  private static Path compile(Path tmp, String name, String type) throws Exception {
    Path src = Files.createDirectories(tmp.resolve("src"));
    Files.writeString(src.resolve(name + ".java"),
        "package web; import org.springframework.web.bind.annotation.*;" + type);
    Path classes = tmp.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), "-cp", System.getProperty("java.class.path"),
        src.resolve(name + ".java").toString()));
    return classes;
  }

  private static Executable method(ActStep step) {
    return step.getMethod().getExecutable();
  }

  /** An immediate's value, an array literal's values. */
  private static Object value(Step step) {
    return step instanceof ArrayLiteral
        ? Stream.of(((ArrayLiteral) step).children()).map(MvcTestGeneratorTest::value)
            .collect(Collectors.toList())
        : ((ImmediateExpression) step).getValue();
  }
}
