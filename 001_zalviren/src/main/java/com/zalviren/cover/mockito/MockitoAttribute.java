/*
 * Holds two immutable lists of bean references, the beans to mock and the beans that receive them,
 * and exposes them for type checks, JSON output and display. split builds one from a bean registry
 * by testing each bean type. allEntries joins both lists for accepts, and toJson writes the lists
 * under keys that MockitoFramework.fromJson reads back.
 */
package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.system.ResultBuilder;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class MockitoAttribute implements Attribute {

  /**
   * A list of mocked beans that need to be generated.
   */
  private final ImmutableList<BeanReference> mocks;

  /**
   * A list of beans that the mocks are injected into.
   */
  private final ImmutableList<BeanReference> injectMocks;

  public MockitoAttribute(
      final ImmutableList<BeanReference> mocks,
      final ImmutableList<BeanReference> injectMocks) {
    this.mocks = mocks;
    this.injectMocks = injectMocks;
  }

  @Override
  public List<BeanReference> getElements() {
    return mocks;
  }

  public ImmutableList<BeanReference> getInjectMocks() {
    return injectMocks;
  }

  /**
   * The focal type is always added first to otherIssues with no bean name; every registry bean
   * then goes to issues when isMocked accepts its type, and to otherIssues otherwise.
   */
  public static MockitoAttribute split(
      final BeanSetupRegistry registry,
      final ClassTypeTerm focal,
      final Predicate<TypeDescriptor2> isMocked) {
    final ResultBuilder builder = new ResultBuilder();
    builder.otherIssues.add(new BeanReference(focal, null));
    for (final SpringBeanSpec bean : registry.asMap()) {
      if (isMocked.test(bean.type)) {
        builder.issues.add(bean);
      } else {
        builder.otherIssues.add(bean);
      }
    }
    return builder.build();
  }

  @Override
  public boolean accepts(final TypeDescriptor2 type) {
    // True when any mock or inject-mocks entry has a type equal to the given one; bean names play
    // no part.
    return allEntries()
        .anyMatch(bean -> bean.type.equals(type));
  }

  /**
   * Mocks come before inject-mocks in the joined stream.
   */
  public Stream<BeanReference> allEntries() {
    return Stream.concat(mocks.stream(), injectMocks.stream());
  }

  @Override
  public JSONObject toJson() {
    final JSONObject obj = new JSONObject();
    obj.put("attributeKind", "Mockito");

    final JSONArray mocksArray = new JSONArray();
    mocks.forEach(n -> mocksArray.add(n.toJson()));
    obj.put("mockList", mocksArray);

    final JSONArray injectMocksArray = new JSONArray();
    injectMocks.forEach(n -> injectMocksArray.add(n.toJson()));
    obj.put("injectMocksList", injectMocksArray);

    return obj;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    final String nl = System.lineSeparator();
    sb.append("MockitoDependencyInjection").append(nl);
    // Empty lists are left out, so an attribute with neither list prints only the header line.
    if (!mocks.isEmpty()) {
      sb.append(" @Mock ")
          .append(mocks)
          .append(nl);
    }
    if (!injectMocks.isEmpty()) {
      sb.append(" @InjectMocks ")
          .append(injectMocks)
          .append(nl);
    }
    return sb.toString();
  }
}
