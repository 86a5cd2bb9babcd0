/*
 * Replays a generated test's arrange and act steps against a Spring context, then reads the
 * controller's response and appends MockMvc andExpect assertions to a copy of that test. create
 * builds the instance from a fuzz session's soft timeout, user class loader and Spring proxy.
 * addAssertions checks property lookup for mock-bean tests, executes the test with a timeout, and
 * stops on a failed, skipped or throwing act. Every matcher is chained onto the previous
 * andExpect, starting from the act step: status, then model or content, then view, cookies,
 * forwarded URL and redirected URL.
 */
package com.zalviren.fuzztest.mockmvc;

import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.spring.ApplicationPropertiesSource;
import com.zalviren.cover.spring.SpringContextFactory;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.fuzztest.generation2.AssertionAdder;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.Cookie;
import com.zalviren.fuzztest.shared.proxy.spring.HttpStatus;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.executor.ExecutionResult;
import com.zalviren.tir.executor.TirExecutor;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Adds assertions for MockMvc response properties, matching these to the result of
 * setting up a MockMvc real request with URL, method properties in a TIR and replaying these
 */
public class MockMvcAssertions implements AssertionAdder {
  private static final Logger log = LogSupport.getLogger(MockMvcAssertions.class);

  /**
   * Soft per-method timeout in milliseconds, taken from the session settings and passed to
   * executeWithTimeout for the replay.
   */
  private final long timeoutMillis;
  /**
   * Wraps the user class loader; it supplies the loader for the invocation helper and is the base
   * of the assertion builder.
   */
  private final ClassLoaderProvider testBuilder;

  /**
   * Gives access to Spring types loaded in isolation. Every matcher type, and the conversion of
   * the controller's return value into replay results, is looked up through it.
   */
  private final SpringProxy springContext;

  private MockMvcAssertions(long timeoutMillis, ClassLoaderProvider testBuilder, List<String> storedParserPaths, SpringProxy springContext) {
    this.timeoutMillis = timeoutMillis;
    this.testBuilder = testBuilder;
    this.springContext = springContext;
  }

  /**
   * The session must carry a Spring proxy; the assert only checks this when Java assertions are
   * enabled.
   */
  public static MockMvcAssertions create(FuzzSession fuzzSession) {
    assert Objects.nonNull(fuzzSession.getSpringProxy()) : "Expected non-null Spring Lite proxy";
    return new MockMvcAssertions(
        fuzzSession.getSettings().getPerMethodTimeouts().getSoftTimeout().toMillis(),
        new ClassLoaderProvider(fuzzSession.getUserClassLoader()),
      fuzzSession.getSettings().getMockPrefixes(),
          fuzzSession.getSpringProxy());
  }

  /**
   * Returns a new Tir holding the input's steps plus the assertions. It throws BaseException when
   * a mock-bean property cannot be resolved, and RuntimeException when the replay fails, the act
   * is not reached, or the method under test throws.
   */
  @Override
  public Tir addAssertions(
      Tir tir, MemberProvider memberProvider, SpringProxy springProxy) {

    // For mock-bean tests, the context is built first so that a PropertyResolveException is
    // reported as a lookup message. That message names the field, the property file names and the
    // test property source base names.
    if (tir.getDiAttribute() instanceof SpringMockBeanAttribute) {
      SpringMockBeanAttribute mockBeanAttribute = (SpringMockBeanAttribute) tir.getDiAttribute();
      try {
        ApplicationContext context =
            SpringContextFactory.createContext(
                this.springContext,
                tir.getClassInfo(),
                TypeTerms.getRawClassPackageName(tir.getMutType().getDefiningType()),
                springContext.getClassLoader());
        assert Objects.nonNull(context) : "Expected non-null test context";
      } catch (PropertyResolveException exception) {
        throw new BaseException(
            new SpringValueLookupMessage(
                exception.getField().toString(),
                ApplicationPropertiesSource.propertyFileNames(mockBeanAttribute.getPropertySources()),
                ApplicationPropertiesSource.baseNames(mockBeanAttribute.getTestPropertySources())));
      }
    }

    // The helper is limited by a SingleClassFilter to the raw class that defines the method under
    // test.
    InvocationHelper invocationHelper =
        new SpringTestGeneratorFactory(
                springContext, testBuilder.getClassLoader())
            .createHelper(
                tir.getClassInfo(),
                tir.getDiAttribute(),
                tir.getMutType().getDefiningType(),
                new SingleClassFilter(tir.getMutType().getDefiningType().getRawClass()));

    // Execute the Tir to see if it is replayable
    ExecutionResult executionResult =
        TirExecutor.executeWithTimeout(
            tir,
            tir.getActIndex() + 1,
            invocationHelper,
            true,
            false,
            false,
            false,
            timeoutMillis);

    // Steps run up to actIndex + 1, which is arrange plus act. The three checks run in order:
    // execution must succeed, the act must be called, and the method must not throw. After that,
    // only a normal return is left, and it yields a response to read.
    if (!executionResult.getSucceeded()) {
      throw new RuntimeException("Test replay: unable to execute the arrange + act sections");
    }

    if (!executionResult.actCalled()) {
      throw new RuntimeException("Test replay: method under test was not called");
    }

    if (executionResult.mutThrew()) {
      throw new RuntimeException(
          "Test replay: arrange + act threw exception: " + executionResult.mutThrowable.getMessage());
    }

    assert executionResult.returnedNormally() : "Execution result inconsistent";

    // Converts the controller call's return value into status, model, content type and body, view,
    // cookies, and forwarded and redirected URLs.
    ReplayResults results =
        springContext.getSpringFactories().getReplayResultsFromControllerResponse(executionResult.returnValue);

    // The new builder starts with the class info, annotations, existing steps and DI attribute of
    // the input Tir. Every assertion below is appended after those steps.
    // (the builder works on the test's class info and attribute and a copy of its steps)
    TestTirBuilder builder = TestTirBuilder.createAtEnd(
        testBuilder, tir.withSteps(tir.getStepList().getSteps()));

    // The act step is the root of the assertion chain, so the first andExpect is applied to the
    // result of the request.
    ActStep actStep = tir.getSingleAct();


    // One status() step is built here and shared by whichever status matcher is chosen below.
    ActStep statusStep = builder.invokeStatic(springContext.getIsolatedTypes().MockMvcResultMatchers(),
      "status",
      "()Lorg/springframework/test/web/servlet/result/StatusResultMatchers;");

    ActStep statusMatcher;
    Optional optionalStatus;

    // If the numeric status resolves to an HttpStatus, the switch picks a named matcher; for
    // example, a status resolving to NOT_FOUND produces status().isNotFound().
    if ((optionalStatus = springContext.getSpringFactories().httpStatusOfStatusCode(results.getStatus())).isPresent()) {
      TypeDescriptor statusResultMatchers = TypeDescriptor2.of(springContext.getIsolatedTypes().StatusResultMatchers());

      String methodName;
      HttpStatus httpStatus = (HttpStatus)optionalStatus.get();
      switch (httpStatus) {
        case OK:
          methodName = "isOk";
          break;
        case FOUND:
          methodName = "isFound";
          break;
        case CREATED:
          methodName = "isCreated";
          break;
        case ACCEPTED:
          methodName = "isAccepted";
          break;
        case FORBIDDEN:
          methodName = "isForbidden";
          break;
        case NOT_FOUND:
          methodName = "isNotFound";
          break;
        case NO_CONTENT:
          methodName = "isNoContent";
          break;
        default:
          methodName = "";
      }
      statusMatcher = builder.invokeInstance(
          statusResultMatchers,
          methodName,
          "()Lorg/springframework/test/web/servlet/ResultMatcher;", statusStep);

    } else {
      // A code with no HttpStatus is asserted numerically. For example, a code of 418 that fails
      // to resolve becomes status().is(418), with the code passed as an immediate.
      statusMatcher = builder.invokeInstance(
          TypeDescriptor2.of(springContext.getIsolatedTypes().StatusResultMatchers()),
          "is",
          "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
          statusStep,
          builder.immediate(results.getStatus()));
    }

    // From here on, asserted always holds the tail of the chain, and each new matcher is attached
    // to it.
    AssertInvoke asserted = andExpect(builder, actStep, statusMatcher);

    // The model branch and the content branch exclusive of each other: content type and body are
    // only asserted when the response has no model.
    if (results.getModel() != null) {
      TypeDescriptor modelResultMatchers = TypeDescriptor2.of(springContext.getIsolatedTypes().ModelResultMatchers());
      // When the size(int) method of ModelResultMatchers passes the generic check, one Object type
      // argument is supplied to the invocation; otherwise the list is empty.
      List<Bound> sizeArgs = (ReflectionUtils2.isGenericMethod(
          springContext.getIsolatedTypes().ModelResultMatchers(),
          "size",
          int.class) ? Collections.<TypeDescriptor2>singletonList(TypeTerms.objectType)
          : Collections.<TypeDescriptor2>emptyList()).stream()
          .map(TypeDescriptor2::toRuntimeType)
          .collect(Collectors.toList());

      // The expected size counts every map entry, including null-valued ones. For example, a model
      // {a=1, b=null} gives size(2) but only attributeExists("a").
      asserted = andExpect(
          builder,
          asserted,
          builder.invokeInstance(
              modelResultMatchers,
              "size",
              "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
              sizeArgs,
              builder.invokeStatic(
                  springContext.getIsolatedTypes().MockMvcResultMatchers(),
                  "model",
                  "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;"),
              builder.immediate(results.getModel().getModelMap().size())));

      // Keeps names whose values are non-null and sorts them, so the generated array has the same
      // order whatever the map's iteration order is.
      List<String> modelNames = results
          .getModel()
          .getModelMap()
          .entrySet()
          .stream()
          .filter(
              entry -> {
                if (entry.getValue() != null) {
                  return true;
                }
                return false;
              })
          .map(Map.Entry::getKey)
          .sorted()
          .collect(Collectors.toList());

      // attributeExists is added only when at least one name remains. Its varargs parameter is
      // filled from a String array literal of immediates.
      if (!modelNames.isEmpty()) {
        TypeDescriptor modelResultMatchers2 = TypeDescriptor2.of(springContext.getIsolatedTypes().ModelResultMatchers());
        asserted =
            andExpect(
                builder,
                asserted,
                builder.invokeInstance(
                    modelResultMatchers2,
                    "attributeExists",
                    "([Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                    builder.invokeStatic(
                        springContext.getIsolatedTypes().MockMvcResultMatchers(),
                        "model",
                        "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;"),
                    builder.newArrayLiteral(
                        TypeTerms.stringType,
                        modelNames.stream().map(builder::immediate).collect(Collectors.toList()))));
      }

    } else if (results.getContentType() != null) {
      // The content type is asserted first; the body assertion below is chained onto
      // withContentType.
      TypeDescriptor contentResultMatchers = TypeDescriptor2.of(springContext.getIsolatedTypes().ContentResultMatchers());
      AssertInvoke withContentType = andExpect(
          builder,
          asserted,
          builder.invokeInstance(
              contentResultMatchers,
              "contentType",
              "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
              builder.invokeStatic(
                  springContext.getIsolatedTypes().MockMvcResultMatchers(),
                  "content",
                  "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;"),
              builder.immediate(results.getContentType())));

      TypeDescriptor contentResultMatchers2 = TypeDescriptor2.of(springContext.getIsolatedTypes().ContentResultMatchers());
      // The body is compared as a whole string through content().string with the replayed content.
      asserted = andExpect(
          builder,
          withContentType,
          builder.invokeInstance(
              contentResultMatchers2,
              "string",
              "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
              builder.invokeStatic(
                  springContext.getIsolatedTypes().MockMvcResultMatchers(),
                  "content",
                  "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;"),
              builder.immediate(results.getContent())));
    }

    // The view name is asserted only when the view object is a String; any other view leaves the
    // chain unchanged.
    asserted = results.getView() != null && (results.getView().getView() instanceof String) ?
        andExpect(
            builder,
            asserted,
            builder.invokeInstance(
                TypeDescriptor2.of(springContext.getIsolatedTypes().ViewResultMatchers()),
                "name",
                "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                builder.invokeStatic(
                    springContext.getIsolatedTypes().MockMvcResultMatchers(),
                    "view",
                    "()Lorg/springframework/test/web/servlet/result/ViewResultMatchers;"),
                builder.immediate(
                    (String)results.getView().getView()))) : asserted;

    // Continues the chain through the cookie matchers; with no cookies, the step comes back
    // unchanged.
    Step cookieStep = addCookieAssertions(builder, results, asserted);

    // forwardedUrl is a static MockMvcResultMatchers method, so it takes its argument as a Step
    // array and no receiver.
    Step forwardStep = results.getForwardedUrl() == null ?
        cookieStep : andExpect(
            builder,
            cookieStep,
            builder.invokeStatic(
                springContext.getIsolatedTypes().MockMvcResultMatchers(),
                "forwardedUrl",
                 "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                 new Step[]{builder.immediate(results.getForwardedUrl())}));

    // The redirect matcher is the last link, so its returned step is not kept.
    if (results.getRedirectedUrl() != null) {
      andExpect(builder, forwardStep, builder.invokeStatic(
              springContext.getIsolatedTypes().MockMvcResultMatchers(),
              "redirectedUrl",
              "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
              new Step[]{builder.immediate(results.getRedirectedUrl())}));
    }

    // The result keeps the input's legacy type and act steps, and its incompleteness reason is
    // copied over from the input.
    Tir result = builder.actWithSteps(tir.getLegacyType(), tir.getActSteps());
    result.setIncompletenessReason(tir.getIncompletenessReason());

    return result;
  }

  /**
   * For each cookie, four matchers are chained in a fixed order: value, secure, httpOnly, maxAge.
   * The cookie-name immediate is shared by all four. The returned step is the tail after the last
   * cookie.
   */
  private Step addCookieAssertions(TestTirBuilder builder, ReplayResults results, Step step) {
    for(Cookie cookie : results.getCookies()) {
      ImmediateExpression cookieName = builder.immediate(cookie.name());
      Step valueStep = addCookieMatcher(builder, cookieName, builder.immediate(cookie.value()), "Ljava/lang/String;", "value", step);
      Step secureStep = addCookieMatcher(builder, cookieName, builder.immediate(cookie.isSecure()), "Z", "secure", valueStep);
      Step httpOnlyStep = addCookieMatcher(builder, cookieName, builder.immediate(cookie.isHttpOnly()), "Z", "httpOnly", secureStep);
      step = addCookieMatcher(builder, cookieName, builder.immediate(cookie.maxAge()), "I", "maxAge", httpOnlyStep);
    }
    return step;
  }

  /**
   * Builds the descriptor from the name parameter plus the expected value's type. For example, "Z"
   * with "secure" gives cookie().secure(String, boolean), described as
   * (Ljava/lang/String;Z)Lorg/springframework/test/web/servlet/ResultMatcher;.
   */
  private Step addCookieMatcher(TestTirBuilder builder, Step cookieTarget, Step expected, String descriptor, String matcherName, Step chain) {
    TypeDescriptor cookieResultMatchers = TypeDescriptor2.of(springContext.getIsolatedTypes().CookieResultMatchers());
    String signature = new StringBuilder("(Ljava/lang/String;").append(descriptor).append(")Lorg/springframework/test/web/servlet/ResultMatcher;").toString();
    return andExpect(builder, chain, builder.invokeInstance(cookieResultMatchers, matcherName, signature,
        builder.invokeStatic(springContext.getIsolatedTypes().MockMvcResultMatchers(), "cookie", "()Lorg/springframework/test/web/servlet/result/CookieResultMatchers;"),
        cookieTarget, expected));
  }

  /**
   * Adds an assertion calling ResultActions.andExpect on step with matcher. The returned
   * AssertInvoke is the target of the next link.
   */
  private AssertInvoke andExpect(TestTirBuilder builder, Step step, Step matcher) {
    return builder.assertInvoke(springContext.getIsolatedTypes().ResultActions(), "andExpect", "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
        step, matcher);
  }
}
