package com.zalviren.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionFactory;
import com.zalviren.assertion.generator.core.AssertionGenerator2;
import com.zalviren.assertion.generator.core.AssertionSelector;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.assertion.generator.core.assertions.MethodStrategy;
import com.zalviren.assertion.generator.core.assertions.ObjectStateAssertions;
import com.zalviren.assertion.generator.policy.ClassExclusions;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.clock.ClockMethods;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.InstanceCache;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.serial.ReportCache;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;

import example.shop.Shop;
import example.shop.Shop.Item;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The generator asserts on what a small class's methods give back, one kind of result each. */
class AssertionGeneratorTest {
  private static ClassInfoIndex index;
  private final ClassLoaderProvider provider =
      new ClassLoaderProvider(AssertionGeneratorTest.class.getClassLoader());

  @BeforeAll
  static void indexTheClassPath() throws Exception {
    // the class index of the test's class path, with an empty report cache in place of the hidden
    // default one
    index = new InstanceCache() {
      @Override
      protected ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
        return new ClasspathIndexImpl(classpath, spec, new ReportCache(), true);
      }
    }.indexAsync(Shop.class.getPackage().getName(), Classpath.systemClasspath(),
        new MethodSpecification()).get();
  }

  /**
   * The steps the generator's policy adds to a test calling a Shop method, given what the call gave
   * back (its value, or the exception it threw). The test itself is not run here (running it
   * needs the hidden clock-method map), so the helper for running it is never asked for.
   */
  private List<Step> assertionsFor(String method, String descriptor) throws Exception {
    TestTirBuilder builder = TestTirBuilder.create(provider);
    Step shop = builder.construct(new ClassTypeTerm(Shop.class), "()V");
    ActStep call = builder.invokeInstance(new ClassTypeTerm(Shop.class), method, descriptor, shop);
    Tir tir = builder.act(call);
    Object value = null;
    Throwable thrown = null;
    try {
      value = Shop.class.getMethod(method).invoke(new Shop());
    } catch (InvocationTargetException e) {
      thrown = e.getCause();
    }
    AssertionSelector selector = AssertionSelector.create();
    AssertionContext context = AssertionContext.create(tir, (classes, attribute, type, filter) -> {
      throw new UnsupportedOperationException("the test is not run");
    }, selector, index, Shop.class.getPackage().getName());
    AssertionFactory factory = new AssertionFactory(context, new AssertionGenerator2(null),
        Collections.singletonMap(call, value), new MockMethodInvocations());
    new ClassExclusions(selector).generateAssertions(call, thrown, factory);
    // the assertions stand in the test after its act step
    return new ArrayList<>(context.getRemainingSteps());
  }

  private static Object expected(Step assertion) {
    return ((ImmediateExpression) ((AssertionStep) assertion).getExpected()).getValue();
  }

  @Test
  void assertsEachKindOfResult() throws Exception {
    List<Step> count = assertionsFor("count", "()I");
    assertInstanceOf(AssertEquals.class, count.get(1));
    assertEquals(3, expected(count.get(1)));

    List<Step> name = assertionsFor("name", "()Ljava/lang/String;");
    assertEquals("corner", expected(name.get(1)));

    // a bean returned as an Object is checked for its class and explored as that class
    List<Step> item = assertionsFor("item", "()Ljava/lang/Object;");
    assertEquals(Item.class, ((AssertInstanceOf) item.get(0)).getType().getOptionalRawClass().get());
    assertEquals(Item.class, item.get(1).getType().getOptionalRawClass().get());

    // a null has nothing to assert on: the generator declares its variable and asserts nothing
    assertEquals(List.of(), assertionsFor("nothing", "()Ljava/lang/Object;"));

    List<Step> close = assertionsFor("close", "()V");
    assertEquals(1, close.size());
    assertEquals(IllegalStateException.class,
        ((AssertThrows) close.get(0)).getType().getOptionalRawClass().get());
  }

  @Test
  void observerCallsStopAtTheHiddenClockMap() throws Exception {
    // the generator asks a value's getters and a collection's size through the tool's method
    // invoker, which first opens the clock-method map (a hidden resource, not shipped): each such
    // call fails with the code's own error and gives no assertion
    Throwable stop = MethodInvoker.invoke(Item.class.getMethod("getName"), new Item("pen", 2),
        new Object[0]).getError();
    // the first call fails in the map's class initialiser, later ones as a class that could not
    // be initialised
    assertInstanceOf(LinkageError.class, stop);
    StringWriter trace = new StringWriter();
    stop.printStackTrace(new PrintWriter(trace));
    assertTrue(trace.toString().contains(ClockMethods.class.getName()), trace.toString());
    assertEquals(List.of(), assertionsFor("names", "()Ljava/util/List;"));
    assertEquals(2, assertionsFor("item", "()Ljava/lang/Object;").size());
  }

  /** What a strategy decides on a value, typed as the given class, that a test's act gave. */
  private GenerationDecision decide(Function<AssertionContext, AssertionStrategy> strategy,
      Object value, Class<?> type) {
    TestTirBuilder builder = TestTirBuilder.create(provider);
    Step shop = builder.construct(new ClassTypeTerm(Shop.class), "()V");
    ActStep call = builder.invokeInstance(new ClassTypeTerm(Shop.class), "item",
        "()Ljava/lang/Object;", shop);
    AssertionContext context = AssertionContext.create(builder.act(call),
        (classes, attribute, kind, filter) -> null, AssertionSelector.create(), index,
        Shop.class.getPackage().getName());
    return strategy.apply(context).generateTests(provider,
        GenerationTask.create(value, call).copy().withTarget(value, new ClassTypeTerm(type), call));
  }

  @Test
  void observerCallThatFailsIsNotKeptInTheTest() throws Exception {
    // an Item's getters fail here (see above), so none of their calls may stay in the block
    assertEquals(List.of(), decide(context -> new MethodStrategy(context, null),
        new Shop().item(), Item.class).assertion.getSteps());
  }

  /** A class whose state is in two static fields. */
  public static class Tally {
    public static int opened = 2;
    public static int closed = 1;
  }

  @Test
  void everyStaticFieldOfTheClassIsExplored() throws Exception {
    assertEquals(2, decide(ObjectStateAssertions::new, new Tally(), Tally.class).explorations.size());
  }
}
