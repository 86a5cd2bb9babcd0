package com.zalviren.fuzztest.mockmvc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The MockMvc request of a controller method's test, as its steps are built: the static request
 * builder call with the route and its variables, a parameter added on that builder, and perform
 * called on the MockMvc with the request. The Spring types are the user's (here the test class
 * path's), as the isolation layer hands them out.
 */
class MockRequestFactoryTest {

  private static final List<Class<?>> SPRING_TYPES = List.of(MockMvc.class,
      MockMvcRequestBuilders.class, MockHttpServletRequestBuilder.class, RequestBuilder.class,
      ResultActions.class);

  @Test
  void requestIsBuiltOnItsBuilderAndPerformedByTheMockMvc() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    IsolatedTypes types = (IsolatedTypes) Proxy.newProxyInstance(loader,
        new Class<?>[] {IsolatedTypes.class},
        (proxy, method, args) -> SPRING_TYPES.stream()
            .filter(type -> type.getSimpleName().equals(method.getName())).findFirst().get());
    MockRequestFactory factory = new MockRequestFactory(types);
    TestTirBuilder w = TestTirBuilder.create(new ClassLoaderProvider(loader));

    ActStep request = factory.requestWith(w, "get", "/owners/{id}",
        List.of(Pair.of("id", BlockResult.ofStep(w.immediate(7)))));
    Step name = w.immediate("lastName");
    Step values = w.newArrayLiteral(TypeTerms.stringType, w.immediate("Davis"));
    ActStep withParam = factory.addParam(request, w, name, values);
    Step mockMvc = w.immediate(TypeDescriptor2.of(MockMvc.class));
    ActStep perform = factory.performCall(w, withParam, mockMvc);

    assertEquals(MockMvcRequestBuilders.class.getMethod("get", String.class, Object[].class),
        request.getMethod().getExecutable());
    assertEquals("/owners/{id}", ((ImmediateExpression) request.getArguments().get(0)).getValue());
    assertEquals(MockHttpServletRequestBuilder.class.getMethod("param", String.class,
        String[].class), withParam.getMethod().getExecutable());
    assertSame(request, withParam.getReceiver());
    assertEquals(List.of(name, values), withParam.getArguments());
    assertEquals(MockMvc.class.getMethod("perform", RequestBuilder.class),
        perform.getMethod().getExecutable());
    assertSame(mockMvc, perform.getReceiver());
    assertEquals(List.of(withParam), perform.getArguments());
  }
}
