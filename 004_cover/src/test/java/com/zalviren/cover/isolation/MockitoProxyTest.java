package com.zalviren.cover.isolation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.executor.Lifecycle;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fuzz run's mocks through the isolation jar's Mockito proxy, over a user class loader with
 * Mockito on its class path. The replay would stub each mock through InvocationHelper's
 * applyMockActions, whose reflective call looks up the hidden clock-method map: the tests stub
 * through the proxy, as applyMockActions does after that call, and read the invocations as the
 * replay's checks and the fuzzer read them.
 */
class MockitoProxyTest {
  private static ClassLoaderProvider loader;
  private static Class<?> cart;
  private static Class<?> prices;

  @BeforeAll
  static void userClasses(@TempDir Path tmp) throws Exception {
    Path src = Files.createDirectories(tmp.resolve("src"));
    Files.writeString(src.resolve("Prices.java"), "package shop;"
        + " public interface Prices { int price(String item); void restock(String item); }");
    Files.writeString(src.resolve("Cart.java"), "package shop; public class Cart {"
        + " private Prices prices;"
        + " public int total(String item, int count) { prices.restock(item);"
        + " return prices.price(item) * count; }"
        + " public static int discount(int total) { return total / 10; } }");
    Path classes = tmp.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), src.resolve("Prices.java").toString(),
        src.resolve("Cart.java").toString()));
    ClassLoader userLoader =
        InMemoryClassLoader.createFromClasspath(Classpath.buildClasspath().withEntries(classes));
    loader = new ClassLoaderProvider(userLoader);
    cart = userLoader.loadClass("shop.Cart");
    prices = userLoader.loadClass("shop.Prices");
  }

  private static ClassTypeTerm type(Class<?> type) {
    return (ClassTypeTerm) loader.forName(type.getName()).toTypeTerm();
  }

  @Test
  void mocksOfTheMockitoStrategyAreStubbedAndTheirCallsRecorded() throws Exception {
    // the Mockito strategy's lifecycle for a Cart with its Prices mocked: the proxy's initMocks
    // makes the mock and injects it, and the recorder listens to it
    BeanReference pricesBean = new BeanReference(type(prices), null);
    BeanReference cartBean = new BeanReference(type(cart), null);
    Lifecycle mocks = new MockitoFramework(loader.getClassLoader()).attributeFor(
        new MockitoAttribute(ImmutableList.of(pricesBean), ImmutableList.of(cartBean)), "shop");
    Object pricesMock = mocks.resolve(pricesBean);
    InvocationHelper helper = InvocationHelper.create(
        true, true, cart, new SingleClassFilter(cart), mocks);
    MockInvocationRecorder recorder = helper.getInvocationRecorder();
    MockitoProxy mockito = loader.getMockitoProxy().orElseThrow();
    Method price = prices.getMethod("price", String.class);

    recorder.startRecording();
    mockito.when(price.invoke(pricesMock, mockito.or(mockito.isA(String.class),
        mockito.isNull()))).thenReturn(7);
    assertEquals(21, cart.getMethod("total", String.class, int.class)
        .invoke(mocks.resolve(cartBean), "tea", 3));
    recorder.stopRecording();

    helper.verifyInvocationCount(ArgumentFlags.ofDeclaringClass(price), pricesMock, 1);
    assertThrows(InvocationHelper.UnexpectedInvocationCount.class, () ->
        helper.verifyInvocationCount(ArgumentFlags.ofDeclaringClass(price), pricesMock, 2));
    // restock was called without a stubbing: the fuzzer stubs it next
    assertEquals(List.of(prices.getMethod("restock", String.class)), recorder
        .getMockMethodInvocations().getMethodsInvokedOnlyUnstubbedFor(pricesMock));
  }

  @Test
  void aStaticMockAnswersUntilClosedAndIsCountedAgainstItsClass() throws Exception {
    InvocationHelper helper = InvocationHelper.forClass(cart);
    Method discount = cart.getMethod("discount", int.class);
    MockitoProxy mockito = loader.getMockitoProxy().orElseThrow();
    helper.getInvocationRecorder().startRecording();
    try (IMockedStatic<?> mocked = helper.staticMockOf(type(cart))) {
      Object anyTotal = mockito.anyInt();
      mocked.when(() -> discount.invoke(null, anyTotal)).thenReturn(99);
      assertEquals(99, discount.invoke(null, 50));
      helper.verifyInvocationCount(ArgumentFlags.ofDeclaringClass(discount), mocked, 1);
    } finally {
      helper.getInvocationRecorder().stopRecording();
    }
    assertEquals(5, discount.invoke(null, 50));
  }
}
