/*
 * Emits TIR invocations that build and run MockMvc requests, using the classes that IsolatedTypes
 * supplies. requestWith emits the static request-builder call for an HTTP method and URI.
 * addParam, addHeader, addCookies and addSessionAttr each invoke a method on a builder step, and
 * performCall passes a request step to MockMvc.perform. Every JVM descriptor is assembled with ASM
 * Type from those same classes, so it names exactly the classes the invocation's owner type uses.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class MockRequestFactory {
  /**
   * Source of every MockMvc-related class these invocations name.
   */
  private final IsolatedTypes types;

  public MockRequestFactory(IsolatedTypes types) {
    this.types = types;
  }

  /**
   * Used as the return part of each builder method's descriptor, because those methods return the
   * builder for chaining.
   */
  private String requestBuilderDescriptor() {
    return Type.getDescriptor(types.MockHttpServletRequestBuilder());
  }

  /**
   * The values step must already be a String array, because param's descriptor takes String[];
   * unlike addHeader, nothing is wrapped here.
   */
  final ActStep addParam(
      Step builder,
      TestTirBuilder w,
      Step key,
      Step values) {
    return w.invokeInstance(
        TypeDescriptor2.of(types.MockHttpServletRequestBuilder()),
        "param",
        "(Ljava/lang/String;[Ljava/lang/String;)"
            + Type.getDescriptor(types.MockHttpServletRequestBuilder()),
        builder, key, values);
  }

  /**
   * header takes an Object varargs array, so the single value is wrapped in a one-element Object[]
   * literal.
   */
  public final ActStep addHeader(
      TestTirBuilder w, Step builder, Step key, Step value) {
    return w.invokeInstance(
        TypeDescriptor2.of(types.MockHttpServletRequestBuilder()),
        "header",
        "(Ljava/lang/String;[Ljava/lang/Object;)" + requestBuilderDescriptor(),
        builder, key,
        w.newArrayLiteral(TypeTerms.objectType, value));
  }

  /**
   * method is used as the static factory name (for example "get"), so it must match a
   * MockMvcRequestBuilders method. Only each pair's result step is passed, as the Object varargs
   * that fill the URI template variables in list order; the pair names are not used.
   */
  public final ActStep requestWith(
      TestTirBuilder w, String method, String uri,
      List<Pair<String, BlockResult>> params
  ) {

    ImmediateExpression immediate = w.immediate(uri);

    final Step[] args = {
      immediate,
      w.newArrayLiteral(
          TypeTerms.objectType,
          params.stream()
              .map(p -> p.second.getResult())
              .collect(Collectors.toList()))
    };
    return w.invokeStatic(
        types.MockMvcRequestBuilders(),
        method,
        "(Ljava/lang/String;[Ljava/lang/Object;)" + requestBuilderDescriptor(),
        args);
  }

  public final ActStep addCookies(
      TestTirBuilder w, Step builder, ArrayList<Step> cookies) {
    // The cookie array's element type is the Cookie class of types; the descriptor names
    // that same Cookie class.
    return w.invokeInstance(
        TypeDescriptor2.of(types.MockHttpServletRequestBuilder()),
        "cookie",
        "([" + Type.getDescriptor(types.getCookieClass()) + ")" + requestBuilderDescriptor(),
        builder,
        w.newArrayLiteral(
            TypeDescriptor2.of(types.getCookieClass()), cookies));
  }

  /**
   * The descriptor built here is (String, Object) returning the builder; the key string becomes an
   * immediate step.
   */
  public final ActStep addSessionAttr(
      TestTirBuilder w, Step builder, String key, Step value) {
    return w.invokeInstance(
            TypeDescriptor2.of(types.MockHttpServletRequestBuilder()),
            "sessionAttr",
                Type.getMethodDescriptor(Type.getType(requestBuilderDescriptor()),
                        Type.getType(String.class), Type.getType(Object.class)),
                builder, w.immediate(key), value);
  }

  /**
   * Invokes perform(RequestBuilder) on the MockMvc receiver step with the request as its only
   * argument; the step's type is ResultActions.
   */
  public final ActStep performCall(
      TestTirBuilder w,
      Step request,
      Step receiver) {
    return w.invokeInstance(
        TypeDescriptor2.of(types.MockMvc()),
        "perform",
        "("
            + Type.getDescriptor(types.RequestBuilder())
            + ")" + Type.getDescriptor(types.ResultActions()),
        receiver, request);
  }
}
