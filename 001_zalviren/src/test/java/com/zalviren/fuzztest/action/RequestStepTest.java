package com.zalviren.fuzztest.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The fuzz run varies a controller test's request: ParamStep and HeaderStep add a param or header
 * call on the request builder that MockMvc performs, right after the builder is made, each
 * returning the builder (the request builder's own methods); a non-String param value is passed
 * through String.valueOf.
 */
class RequestStepTest {
  private static final ClassLoaderProvider LOADER =
      new ClassLoaderProvider(RequestStepTest.class.getClassLoader());

  private static Tir requestTest() {
    TestTirBuilder w = TestTirBuilder.create(LOADER);
    ActStep request = w.invokeStatic(MockMvcRequestBuilders.class, "get",
        "(Ljava/lang/String;[Ljava/lang/Object;)"
            + "Lorg/springframework/test/web/servlet/request/MockHttpServletRequestBuilder;",
        w.immediate("/owners"), w.newArrayLiteral(TypeDescriptor2.of(Object.class)));
    Step mockMvc = w.immediate(TypeDescriptor2.of(MockMvc.class));
    return w.act(w.invokeInstance(TypeDescriptor2.of(MockMvc.class), "perform",
        "(Lorg/springframework/test/web/servlet/RequestBuilder;)"
            + "Lorg/springframework/test/web/servlet/ResultActions;", mockMvc, request));
  }

  private static InstanceMethodExpression callOnRequest(Tir varied, String name) {
    List<Step> steps = varied.getStepList().getSteps();
    Step request = steps.stream().filter(s -> s instanceof StaticMethodExpression).findFirst().get();
    InstanceMethodExpression call = (InstanceMethodExpression) steps.stream()
        .filter(s -> s instanceof InstanceMethodExpression
            && ((InstanceMethodExpression) s).getMethod().getName().equals(name))
        .findFirst().get();
    assertSame(request, call.getReceiver());
    // made after the request builder and before MockMvc performs it
    int at = steps.indexOf(call);
    assertTrue(steps.indexOf(request) < at && at < steps.indexOf(varied.getActSteps().get(0)));
    return call;
  }

  @Test
  void paramAndHeaderAreSetOnTheRequestBuilder() throws Exception {
    Tir seed = requestTest();
    Step request = seed.getStepList().getSteps().stream()
        .filter(s -> s instanceof StaticMethodExpression).findFirst().get();
    TestTirBuilder values = TestTirBuilder.create(LOADER);

    ParamStep param = new ParamStep(LOADER, seed, request.getIdentity(), "age", values.immediate(5),
        1, 0, 0, new InitialAction(LOADER, seed, 0), 1, 1, 0, new LinkedHashMap<>());
    InstanceMethodExpression paramCall = callOnRequest(param.createPlan(1).state.get(), "param");
    assertEquals(MockHttpServletRequestBuilder.class.getMethod("param", String.class,
        String[].class), paramCall.getMethod().getExecutable());
    assertEquals("age", ((ImmediateExpression) paramCall.getArguments().get(0)).getValue());
    ArrayLiteral paramValues = assertInstanceOf(ArrayLiteral.class, paramCall.getArguments().get(1));
    ActStep converted = assertInstanceOf(ActStep.class, paramValues.getElements().get(0));
    assertEquals(String.class.getMethod("valueOf", int.class), converted.getMethod().getExecutable());

    HeaderStep header = new HeaderStep(LOADER, seed, request.getIdentity(), "Accept",
        values.immediate("text/plain"), 1, 0, 0, new InitialAction(LOADER, seed, 0), 1, 1, 0,
        new LinkedHashMap<>());
    InstanceMethodExpression headerCall =
        callOnRequest(header.createPlan(1).state.get(), "header");
    assertEquals(MockHttpServletRequestBuilder.class.getMethod("header", String.class,
        Object[].class), headerCall.getMethod().getExecutable());
  }
}
