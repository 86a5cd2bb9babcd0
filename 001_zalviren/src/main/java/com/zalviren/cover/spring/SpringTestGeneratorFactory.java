package com.zalviren.cover.spring;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.executor.Lifecycle;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Creates Spring specific test generator attributes.
 */
public final class SpringTestGeneratorFactory implements HelperFactory {
  /**
   * These defaults apply to every helper this factory creates, including the fallback helper.
   */
  private boolean strict = true;
  private boolean lenient = false;
  private final SpringProxy context;
  private final List<AttributeFactory> generators;

  /**
   * Mark an invocation helper that participates in Spring operations as
   * strict, which results in extra verification logic to mocks.
   *
   * @param strict if the helper should verify operations it participates in
   * @return reference to this factory
   */
  public final SpringTestGeneratorFactory withStrict(final boolean strict) {
    this.strict = strict;
    return this;
  }

  /**
   * Sets whether the helper records invocations that participate in Spring
   * operations.
   *
   * @param lenient whether recording is enabled
   * @return reference to this factory
   */
  public final SpringTestGeneratorFactory withLenient(final boolean lenient) {
    // This flag is what turns on invocation recording in the helper.
    this.lenient = lenient;
    return this;
  }

  /**
   * @param ctx the application context
   * @param loader the class loader used to obtain the Mockito proxy
   *
   * @deprecated use the constructor taking the attribute factories
   */
  @Deprecated
  public SpringTestGeneratorFactory(final SpringProxy ctx,
                                    final ClassLoader loader) {
    this.context = ctx;
    // Spring attributes are tried before Mockito. The Mockito proxy is looked up only when the
    // supplier is called and may be null.
    this.generators = Arrays.asList(
      new SpringAttributeFactory(() -> ctx, () ->
        IsolationProxyFactory.getInstance(loader)
                                   .getMockitoProxy().orElse(null)),
      new MockitoFramework(loader));
  }

  /**
   * @param ctx the application context
   * @param generators the means of generating attributes
   */
  public SpringTestGeneratorFactory(final SpringProxy ctx,
                                  final List<AttributeFactory> generators) {
    this.context = ctx;
    this.generators = generators;
  }

  @Override
  public final InvocationHelper createHelper(
      final GenerationContext origin,
      final Attribute attribute,
      final ClassTypeTerm type,
      final RecordingFilter invocationFilter) {
    final Optional<Lifecycle> behaviours;

    // A dirties-context annotation on the origin marks the shared context dirty before any helper
    // is built.
    if (origin.getClassAnnotations().contains(Annotation2.dirtiesContext())) {
      context.markContextDirty();
    }

    /* Use the first attribute factory that's valid for the attribute
         passed in.
     */
    behaviours = generators.stream()
        .filter(factory -> factory.isValid(attribute))
        .findFirst()
        .map(factory -> factory.attributeFor(
            attribute,
            TypeTerms.getRawClassPackageName(type)));
    if (behaviours.isPresent()) {
      return InvocationHelper.create(
          strict,
          lenient,
          type.getRawClass(),
          invocationFilter,
          behaviours.get());
    }

    // If no factory accepts the attribute, the default helper is built with the same strict and
    // lenient settings.
    return new InvocationHelper.DefaultHelperFactory()
        .setMockingChecks(strict)
        .setRecordingEnabled(lenient)
        .createHelper(origin, attribute, type, invocationFilter);
  }
}
