package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.system.Injector;
import com.zalviren.cover.injection.spring.SpringBeanDefinition;
import com.zalviren.cover.injection.spring.SpringXmlContext;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BeanSpec;
import com.zalviren.tir.types.info.model.ClassInfoReader;
import com.zalviren.tir.types.info.model.TypeInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Metadata used for injecting Mockito context into a test-case.
 */
public final class MockitoAttribute implements Attribute {
  /**
   * Immutable lists, so the getters hand them out directly.
   */
  private final ImmutableList<BeanSpec> mocks;
  private final ImmutableList<BeanSpec> injectMocks;

  /**
   * Construct a new attribute without verifying the input mock sets.
   *
   * @param mocks contain fields annotated with {@code @Mock}
   * @param injectMocks contains fields annotated with {@code @InjectMocks}
   */
  public MockitoAttribute(
      ImmutableList<BeanSpec> mocks, ImmutableList<BeanSpec> injectMocks
  ) {
    this.mocks = mocks;
    this.injectMocks = injectMocks;
  }

  /**
   * @return the value of {@link #mocks}
   */
  @Override
  public List<BeanSpec> getMocks() {
    return mocks;
  }

  /**
   * @return the value of {@link #injectMocks}
   */
  public ImmutableList<BeanSpec> getInjectMocks() {
    return injectMocks;
  }

  /**
   * Partition a Spring context into Mockito context by using a Predicate.
   *
   * @param context context to partition
   * @param injectee type of the focal point bean
   * @param isMock predicate identifying mocks in the context
   *
   * @return Mockito context
   */
  public static MockitoAttribute partition(
      SpringXmlContext context,
      TypeInfo injectee,
      Predicate<ClassInfoReader> isMock
  ) {
    // The injectee is always the first entry of the @InjectMocks list. Matching beans go to calls
    // and the rest to results, mirroring the mockList and injectMocksList split in parseAttribute.
    var injector = new Injector();
    // A null bean name matches a bean of this type under any name in BeanRegistry.getBean.
    injector.results.add(new BeanSpec(injectee, null));

    for (SpringBeanDefinition bean : context.getBeans()) {
      if (isMock.test(bean.type)) {
        // beans matching the predicate become @Mock fields
        injector.calls.add(bean);
      } else {
        // all other beans become @InjectMocks fields
        injector.results.add(bean);
      }
    }

    return injector.toResult();
  }

  @Override
  public boolean containsType(ClassInfoReader type) {
    // Matches by type only; bean names are ignored.
    return streamAll().anyMatch(mock -> mock.type.equals(type));
  }

  /**
   * @return a stream over {@link #mocks} and {@link #injectMocks} combined
   */
  public Stream<BeanSpec> streamAll() {
    // Mocks come first, then @InjectMocks beans.
    return Stream.concat(mocks.stream(), injectMocks.stream());
  }

  @Override
  public JSONObject toJson() {
    final var root = new JSONObject();
    // These keys must match the ones read back in MockitoInjectionFramework.parseAttribute.
    root.put("attributeKind", "Mockito");

    final var mocksJson = new JSONArray();
    mocks.forEach(bean -> mocksJson.add(bean.toJson()));
    root.put("mockList", mocksJson);

    final var injectMocksJson = new JSONArray();
    injectMocks.forEach(bean -> injectMocksJson.add(bean.toJson()));
    root.put("injectMocksList", injectMocksJson);

    return root;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    String ln = System.lineSeparator();
    builder.append("MockitoDependencyInjection").append(ln);
    // Empty lists are left out of the text.
    if (!mocks.isEmpty()) {
      builder.append(" @Mock ").append(mocks).append(ln);
    }
    if (!injectMocks.isEmpty()) {
      builder.append(" @InjectMocks ").append(injectMocks).append(ln);
    }
    return builder.toString();
  }
}
