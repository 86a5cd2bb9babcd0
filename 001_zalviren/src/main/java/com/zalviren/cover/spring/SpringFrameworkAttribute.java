package com.zalviren.cover.spring;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An attribute that represents the use of a dependency injection framework as a mean to create the
 * object under test.
 *
 * <p>There are several ways to initialize a class with the help of a dependency injection
 * framework. The actual implementation of each expression then leverages the specifics of each
 * framework.
 */
public final class SpringFrameworkAttribute implements Attribute {

  /**
   * Order matters: toStepBlocks emits blocks in this order, and equals compares it.
   */
  private final List<Pair<SpringBeanSpec, InjectionStrategy>> mocks;

  /**
   * Builder class that allows incremental addition of {@link InjectionStrategy} prior to creating a
   * {@link SpringFrameworkAttribute}.
   */
  public static final class Builder {

    private final List<Pair<SpringBeanSpec, InjectionStrategy>> mocks = new ArrayList<>();

    /**
     * Add an {@link InjectionStrategy} to the created {@link SpringFrameworkAttribute}.
     *
     * @param springBeanSpec a {@link SpringBeanSpec} that can be uniquely identified
     * @param injectionStrategy an {@link InjectionStrategy} of the {@link SpringBeanSpec}
     */
    public final void add(
        SpringBeanSpec springBeanSpec, InjectionStrategy injectionStrategy) {
      mocks.add(Pair.of(springBeanSpec, injectionStrategy));
    }

    /** Create a {@link SpringFrameworkAttribute} with an added {@link InjectionStrategy}. */
    public final SpringFrameworkAttribute build() {
      // The builder's own list is handed over without copying, so adding after build() also
      // changes the built attribute.
      return new SpringFrameworkAttribute(mocks);
    }
  }

  /**
   * Create a new {@code SpringFrameworkAttribute}.
   *
   * @param registry a spring bean registry
   * @param canUseTypeAsMockPredicate predicate to determine which mocks are to be used
   */
  public static SpringFrameworkAttribute create(
      BeanSetupRegistry registry, Predicate<TypeDescriptor2> canUseTypeAsMockPredicate) {
    Builder builder = new Builder();
    for (SpringBeanSpec springBeanSpec : registry.asMap()) {
      if (canUseTypeAsMockPredicate.test(springBeanSpec.type)) {
        InjectionStrategy injectionStrategy =
            registry.strategiesFor(springBeanSpec).stream().findAny().orElse(null);
        builder.add(springBeanSpec, injectionStrategy);
      }
    }
    return builder.build();
  }

  public SpringFrameworkAttribute(List<Pair<SpringBeanSpec, InjectionStrategy>> mocks) {
    this.mocks = mocks;
  }

  /**
   * One StepBlock per mocked bean, each holding the steps its injection strategy produces for the
   * subject.
   */
  public final List<StepBlock> toStepBlocks(Step subject, ClassLoaderProvider provider) {
    List<StepBlock> statements = new ArrayList<>();
    for (Pair<SpringBeanSpec, InjectionStrategy> mock : mocks) {
      List<Step> stepBlock =
          mock.second.resolve(subject, mock.first.type.toRuntimeType(), provider);
      statements.add(new StepBlock(stepBlock));
    }
    return statements;
  }

  @Override
  public final boolean accepts(TypeDescriptor2 candidate) {
    // Matches only an exactly equal type descriptor, not subtypes.
    return mocks.stream().anyMatch(mock -> mock.first.type.equals(candidate));
  }

  @Override
  public final List<BeanReference> getElements() {
    return Collections.emptyList();
  }

  /**
   * Produces the shape SpringAttributeFactory.fromJson reads for "SpringFramework": a "toMock"
   * array of "dependency" and "injectionPoint" objects.
   */
  @Override
  public final JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("attributeKind", "SpringFramework");
    JSONArray toMock = new JSONArray();
    mocks.forEach(
        mock -> {
          JSONObject mocking = new JSONObject();
          mocking.put("dependency", mock.first.toJson());
          mocking.put("injectionPoint", mock.second.toJson());
          toMock.add(mocking);
        });
    jsonObject.put("toMock", toMock);
    return jsonObject;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpringFrameworkAttribute that = (SpringFrameworkAttribute) o;
    return Objects.equals(mocks, that.mocks);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(mocks);
  }
}
