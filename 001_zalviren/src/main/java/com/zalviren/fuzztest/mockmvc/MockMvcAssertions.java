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
 * Adds assertions for SpringServlet response properties, matching these to the result of
 * setting up a SpringServlet real request with URL, method properties in a TIR and replaying these
 */
public class MockMvcAssertions implements AssertionAdder {
  private static final Logger log = LogSupport.getLogger(MockMvcAssertions.class);

  private final long timeoutMillis;
  private final ClassLoaderProvider testBuilder;

  private final SpringProxy springContext;

  private MockMvcAssertions(long timeoutMillis, ClassLoaderProvider testBuilder, List<String> storedParserPaths, SpringProxy springContext) {
    this.timeoutMillis = timeoutMillis;
    this.testBuilder = testBuilder;
    this.springContext = springContext;
  }

  /**
   * Builds the adder from session settings, using the soft timeout in milliseconds as the replay
   * limit. The Spring proxy must be non-null; this is checked only by an assert, so it is enforced
   * only when assertions are enabled.
   */
  public static MockMvcAssertions create(FuzzSession fuzzSession) {
    assert Objects.nonNull(fuzzSession.getSpringProxy()) : "Expected non-null Spring Lite proxy";
    return new MockMvcAssertions(
        fuzzSession.getSettings().getPerMethodTimeouts().getSoftTimeout().toMillis(),
        new ClassLoaderProvider(fuzzSession.getUserClassLoader()),
      fuzzSession.getSettings().getMockPrefixes(),
          fuzzSession.getSpringProxy());
  }

  @Override
  public Tir addAssertions(
      Tir tir, MemberProvider memberProvider, SpringProxy springProxy) {

    // For mock-bean tests the context is built first, and only so that a missing property value
    // fails here as a SpringValueLookupMessage naming the field and property sources. The context
    // itself is not kept.
    if (tir.getDiAttribute() instanceof SpringMockBeanAttribute) {
      SpringMockBeanAttribute mockBeanAttribute = (SpringMockBeanAttribute) tir.getDiAttribute();
      try {
        ApplicationContext context =
            SpringContextFactory.createContext(
                this.springContext,
                tir.getClassInfo(),
                tir.getMutType().getName(),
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

    ClassLoaderProvider provider = testBuilder;
    long timeout = timeoutMillis;
    MockMvcAssertions assertions = this;
    long timeout1 = timeout;
    Tir tir2 = tir;
    MockMvcAssertions assertions1 = this;

    // The helper is limited by a SingleClassFilter on the target's owner class.
    InvocationHelper invocationHelper =
        new SpringTestGeneratorFactory(
                assertions1.springContext, assertions1.testBuilder.getClassLoader())
            .createHelper(
                tir2.getClassInfo(),
                tir2.getDiAttribute(),
                tir2.getMutType().getDefiningType(),
                new SingleClassFilter(tir2.getMutType().getDefiningType().getRawClass()));

    // Execute the Tir to see if it is replayable
    ExecutionResult executionResult =
        TirExecutor.executeWithTimeout(
            tir2,
            tir2.getActIndex() + 1,
            invocationHelper,
            true,
            false,
            false,
            false,
            timeout1);

    // The replay runs the steps up to and including the act step, since the end index is actIndex
    // + 1. Each check below throws, so no assertions are added to a test whose replay is
    // incomplete, never reaches the method under test, or throws.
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

    // The return value is the controller response that the replay results are read from, so it
    // must be present at this point.
    assert executionResult.returnedNormally() : "Execution result inconsistent";

    ReplayResults replayResultsFromControllerResponse =
        assertions1.springContext.getSpringFactories().getReplayResultsFromControllerResponse(executionResult.returnValue);

    // The new builder starts with the class info, annotations, existing steps and DI attribute of
    // the input Tir. Every assertion below is appended after those steps.
    // (the builder works on the test's class info and attribute and a copy of its steps)
    TestTirBuilder builder1 = TestTirBuilder.createAtEnd(
        provider, tir2.withSteps(tir2.getStepList().getSteps()));

    ActStep actStep = tir2.getSingleAct();
    ReplayResults results = replayResultsFromControllerResponse;
    TestTirBuilder builder2 = builder1;
    MockMvcAssertions assertions3 = assertions;


    // The status() call is shared by both branches below, whether the status is matched by name or
    // by number.
    ActStep statusStep = builder2.invokeStatic(assertions3.springContext.getIsolatedTypes().MockMvcResultMatchers(),
      "status",
      "()Lorg/springframework/test/web/servlet/result/StatusResultMatchers;");

    ActStep statusMatcher;
    Optional optionalStatus;

    // If the status code maps to an HttpStatus, a named matcher is used. Otherwise the raw code is
    // passed to is(int).
    if ((optionalStatus = assertions3.springContext.getSpringFactories().httpStatusOfStatusCode(results.getStatus())).isPresent()) {
      MockMvcAssertions assertions5 = assertions3;

      TypeDescriptor statusResultMatchers = TypeDescriptor2.of(assertions3.springContext.getIsolatedTypes().StatusResultMatchers());

      String methodName;
      HttpStatus httpStatus = (HttpStatus)optionalStatus.get();
      // Each name must match a no-argument StatusResultMatchers method returning ResultMatcher,
      // for example OK gives isOk().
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
      statusMatcher = builder2.invokeInstance(
          statusResultMatchers,
          methodName,
          "()Lorg/springframework/test/web/servlet/ResultMatcher;", statusStep);

    } else {
      MockMvcAssertions assertions5 = assertions3;
      statusMatcher = builder2.invokeInstance(
          TypeDescriptor2.of(assertions3.springContext.getIsolatedTypes().StatusResultMatchers()),
          "is",
          "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
          statusStep,
          builder2.immediate(results.getStatus()));
    }

    // The first andExpect is chained onto the act step. From here on, asserted always holds the
    // tail of the chain, and each new matcher hangs off it so the test reads as one fluent call.
    AssertInvoke asserted = assertions3.andExpect(builder2, actStep, statusMatcher);

    // The model branch and the content branch exclude each other. If the response has a model, its
    // content type and body are not asserted.
    if (replayResultsFromControllerResponse.getModel() != null) {
      AssertInvoke previous = asserted;
      ReplayResults resultsCopy = replayResultsFromControllerResponse;
      TestTirBuilder builder3 = builder1;
      MockMvcAssertions assertions5 = assertions;

      MockMvcAssertions assertions6 = assertions5;
      TypeDescriptor modelResultMatchers = TypeDescriptor2.of(assertions5.springContext.getIsolatedTypes().ModelResultMatchers());
      MockMvcAssertions assertions7 = assertions5;
      // Checks by reflection on the isolated type whether ModelResultMatchers.size(int) is
      // generic. If it is, a single Object type argument is supplied; if not, the list is empty.
      List<Bound> sizeArgs = (ReflectionUtils2.isGenericMethod(
          assertions5.springContext.getIsolatedTypes().ModelResultMatchers(),
          "size",
          int.class) ? Collections.<TypeDescriptor2>singletonList(TypeTerms.objectType)
          : Collections.<TypeDescriptor2>emptyList()).stream()
          .map(TypeDescriptor2::toRuntimeType)
          .collect(Collectors.toList());

      MockMvcAssertions assertions8 = assertions5;
      // size counts every entry, including those with null values. For example, {a=1, b=null}
      // gives size(2), while only "a" goes into attributeExists below.
      asserted = assertions.andExpect(
          builder3,
          previous,
          builder3.invokeInstance(
              modelResultMatchers,
              "size",
              "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
              sizeArgs,
              builder3.invokeStatic(
                  assertions5.springContext.getIsolatedTypes().MockMvcResultMatchers(),
                  "model",
                  "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;"),
              builder3.immediate(resultsCopy.getModel().getModelMap().size())));

      // Entries with null values are dropped. The names are sorted so the array literal in the
      // generated test comes out in the same order on every run.
      List<String> modelNames = resultsCopy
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

      // attributeExists is added only when at least one attribute is non-null.
      if (!modelNames.isEmpty()) {
        MockMvcAssertions assertions9 = assertions5;
        TypeDescriptor modelResultMatchers2 = TypeDescriptor2.of(assertions5.springContext.getIsolatedTypes().ModelResultMatchers());
        MockMvcAssertions assertions10 = assertions5;
        asserted =
            assertions5.andExpect(
                builder3,
                asserted,
                builder3.invokeInstance(
                    modelResultMatchers2,
                    "attributeExists",
                    "([Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                    builder3.invokeStatic(
                        assertions5.springContext.getIsolatedTypes().MockMvcResultMatchers(),
                        "model",
                        "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;"),
                    builder3.newArrayLiteral(
                        TypeTerms.stringType,
                        modelNames.stream().map(builder3::immediate).collect(Collectors.toList()))));
      }

    } else if (replayResultsFromControllerResponse.getContentType() != null) {
      AssertInvoke previous = asserted;
      ReplayResults resultsCopy = replayResultsFromControllerResponse;
      TestTirBuilder builder3 = builder1;
      MockMvcAssertions assertions5 = assertions;

      MockMvcAssertions assertions6 = assertions5;
      TypeDescriptor contentResultMatchers = TypeDescriptor2.of(assertions5.springContext.getIsolatedTypes().ContentResultMatchers());
      MockMvcAssertions assertions7 = assertions5;
      // The content type is asserted before the body string, and the body is checked only in this
      // branch, where the content type is non-null.
      AssertInvoke withContentType = assertions5.andExpect(
          builder3,
          previous,
          builder3.invokeInstance(
              contentResultMatchers,
              "contentType",
              "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
              builder3.invokeStatic(
                  assertions5.springContext.getIsolatedTypes().MockMvcResultMatchers(),
                  "content",
                  "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;"),
              builder3.immediate(resultsCopy.getContentType())));

      MockMvcAssertions assertions8 = assertions5;
      TypeDescriptor contentResultMatchers2 = TypeDescriptor2.of(assertions5.springContext.getIsolatedTypes().ContentResultMatchers());
      MockMvcAssertions assertions9 = assertions5;
      asserted = assertions5.andExpect(
          builder3,
          withContentType,
          builder3.invokeInstance(
              contentResultMatchers2,
              "string",
              "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
              builder3.invokeStatic(
                  assertions5.springContext.getIsolatedTypes().MockMvcResultMatchers(),
                  "content",
                  "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;"),
              builder3.immediate(resultsCopy.getContent())));
    }

    AssertInvoke previous = asserted;
    ReplayResults resultsCopy = replayResultsFromControllerResponse;
    TestTirBuilder builder3 = builder1;
    MockMvcAssertions assertions5 = assertions;

    // The view name is asserted only when the view is a String. Any other view object adds no
    // matcher, and the chain tail stays unchanged.
    asserted = resultsCopy.getView() != null && (resultsCopy.getView().getView() instanceof String) ?
        assertions5.andExpect(
            builder3,
            previous,
            builder3.invokeInstance(
                TypeDescriptor2.of(assertions5.springContext.getIsolatedTypes().ViewResultMatchers()),
                "name",
                "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                builder3.invokeStatic(
                    assertions5.springContext.getIsolatedTypes().MockMvcResultMatchers(),
                    "view",
                    "()Lorg/springframework/test/web/servlet/result/ViewResultMatchers;"),
                builder3.immediate(
                    (String)resultsCopy.getView().getView()))) : previous;

    // The cookie matchers are chained after the status, model or content, and view matchers.
    Step cookieStep = assertions.addCookieAssertions(builder1, replayResultsFromControllerResponse, asserted);
    ReplayResults resultsForward = replayResultsFromControllerResponse;
    TestTirBuilder builder4 = builder1;

    // forwardedUrl is added only when the response was forwarded. Otherwise the chain continues
    // from the last cookie step.
    Step forwardStep = resultsForward.getForwardedUrl() == null ?
        cookieStep : assertions.andExpect(
            builder4,
            cookieStep,
            builder4.invokeStatic(
                assertions.springContext.getIsolatedTypes().MockMvcResultMatchers(),
                "forwardedUrl",
                 "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                 new Step[]{builder4.immediate(resultsForward.getForwardedUrl())}));

    Step stepForRedirect = forwardStep;
    ReplayResults resultsRedirect = replayResultsFromControllerResponse;
    TestTirBuilder builder5 = builder1;
    MockMvcAssertions assertions7 = assertions;
    // redirectedUrl is asserted only when the response carries a redirect URL.
    if (resultsRedirect.getRedirectedUrl() != null) {
      MockMvcAssertions assertions8 = assertions7;
      assertions7.andExpect(builder5, stepForRedirect, builder5.invokeStatic(
              assertions7.springContext.getIsolatedTypes().MockMvcResultMatchers(),
              "redirectedUrl",
              "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
              new Step[]{builder5.immediate(resultsRedirect.getRedirectedUrl())}));
    }

    // The legacy type and act steps of the input Tir are reused, and its incompleteness reason is
    // copied over so it is not lost on the rebuilt Tir.
    Tir tir4 = builder1.actWithSteps(tir2.getLegacyType(), tir2.getActSteps());
    tir4.setIncompletenessReason(tir2.getIncompletenessReason());

    return tir4;
  }

  /**
   * For each cookie, four matchers are added in a fixed order: value, secure, httpOnly, maxAge.
   * Each one chains onto the one before it. With no cookies the given step is returned unchanged.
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
   * The signature is built from the type descriptor of the expected value. For example, "Z" gives
   * "(Ljava/lang/String;Z)Lorg/springframework/test/web/servlet/ResultMatcher;". The cookie name
   * is always the first argument.
   */
  private Step addCookieMatcher(TestTirBuilder builder, Step cookieTarget, Step expected, String descriptor, String matcherName, Step chain) {
    MockMvcAssertions assertions = this;
    TypeDescriptor cookieResultMatchers = TypeDescriptor2.of(springContext.getIsolatedTypes().CookieResultMatchers());
    String signature = new StringBuilder("(Ljava/lang/String;").append(descriptor).append(")Lorg/springframework/test/web/servlet/ResultMatcher;").toString();
    MockMvcAssertions assertions1 = this;
    return andExpect(builder, chain, builder.invokeInstance(cookieResultMatchers, matcherName, signature,
        builder.invokeStatic(springContext.getIsolatedTypes().MockMvcResultMatchers(), "cookie", "()Lorg/springframework/test/web/servlet/result/CookieResultMatchers;"),
        cookieTarget, expected));
  }

  /**
   * andExpect returns ResultActions, which is what lets each returned assertion act as the target
   * of the next one.
   */
  private AssertInvoke andExpect(TestTirBuilder builder, Step step, Step matcher) {
    MockMvcAssertions assertions = this;
    return builder.assertInvoke(springContext.getIsolatedTypes().ResultActions(), "andExpect", "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
        step, matcher);
  }
}
