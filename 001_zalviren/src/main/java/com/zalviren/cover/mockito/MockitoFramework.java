/*
 * Turns a MockitoAttribute into live mock objects and converts attributes to and from JSON.
 * attributeFor generates a holder class with one annotated field per bean and instantiates it,
 * then lets the Mockito proxy from the project class loader initialise those fields and reads each
 * field back into a MockBindings that later resolves beans. fromJson rebuilds an attribute from
 * the mockList and injectMocksList arrays written by MockitoAttribute.toJson, and transform passes
 * attributes through unchanged.
 */
package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.function.Suppliers;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.system.ResultBuilder;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.executor.Lifecycle;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Support for Mockito mocking framework.
 */
public final class MockitoFramework implements AttributeFactory {
  public static final ClassName MOCKITO_JUNIT_RUNNER =
      new ClassName("org.mockito.runners", "MockitoJUnitRunner");
  public static final ClassName MOCKITO_JUNIT_JUPITER_EXTENSION =
      new ClassName("org.mockito.junit.jupiter", "MockitoExtension");
  /**
   * These two annotation names are placed on the generated holder fields by MockFieldInjector,
   * inject-mocks fields first.
   */
  public static final ClassName MOCK_ANNOTATION =
      new ClassName("org.mockito", "Mock");
  public static final ClassName INJECT_MOCKS_ANNOTATION =
      new ClassName("org.mockito", "InjectMocks");

  private final ClassLoader classLoader;
  private final Supplier<MockitoProxy> mockitoProxy;

  public MockitoFramework(final ClassLoader classLoader) {
    this.classLoader = classLoader;
    // The proxy lookup sits in a lambda, so nothing touches the project class loader until the
    // first get call; a missing proxy becomes null.
    this.mockitoProxy = Suppliers.memoize(
        () -> IsolationProxyFactory.getInstance(this.classLoader).getMockitoProxy().orElse(null));
  }

  @Override
  public boolean isValid(final Attribute attribute) {
    return (attribute instanceof MockitoAttribute);
  }

  @Override
  public Lifecycle attributeFor(final Attribute attribute,
      final String testClassName) {
    if (!(attribute instanceof MockitoAttribute)) {
      throw new IllegalArgumentException(
          "Attribute is not accepted by Mockito DI framework");
    }
    try {
      final MockitoAttribute mocks = (MockitoAttribute) attribute;
      final MockFieldInjector instance =
          MockFieldInjector
              .create(mocks, testClassName);
      // The holder class is defined in a new in-memory loader whose parent is the project loader.
      final Class<?> injectedClass =
          instance.compileClass(
              InMemoryClassLoader.createWithParent(classLoader));

      final Constructor<?> ctor = injectedClass.getConstructor();

      final Object controllerInstance = ctor.newInstance();

      // Prepare magic bean:
      final MockitoProxy proxy = mockitoProxy.get();
      // This IllegalStateException is not caught below and reaches the caller as is.
      if (proxy == null) {
        throw new IllegalStateException("Mockito is not available from the project class loader");
      }
      proxy.initMocks(controllerInstance);

      // Extract all the pre-initialised mocks and injected mocks.
      final MockBindings bindings = new MockBindings();
      for (final BeanReference field : mocks.getElements()) {
        final Pair<String, Object> mock = instance.readField(field, controllerInstance);
        // Only plain mocks get the shared invocation recorder attached; inject-mocks instances are
        // registered without it.
        proxy.ensureInvocationListener(mock.second, proxy.getMockInvocationRecorder());
        bindings.register(field, mock.second);
      }

      for (final BeanReference field : mocks.getInjectMocks()) {
        final Pair<String, Object> mock = instance.readField(field, controllerInstance);
        bindings.register(field, mock.second);
      }

      return bindings;
    } catch (ReflectiveOperationException | IllegalArgumentException ex) {
      throw new AssertionError("Could not instantiate Mockito context", ex);
    }
  }

  @Override
  public Optional<Attribute> fromJson(final JSONObject json,
      final ClassLoaderProvider loader) {
    final String attributeKind = (String) json.get("attributeKind");
    // Any other attributeKind gives an empty Optional; mockList entries go to issues and
    // injectMocksList entries to otherIssues.
    if(attributeKind.equals("Mockito")) {
      final ResultBuilder intermediate = new ResultBuilder();
      intermediate.issues.addAll(parseMocks(loader, (JSONArray) json.get("mockList")));
      intermediate.otherIssues.addAll(parseMocks(loader, (JSONArray) json.get("injectMocksList")));
      return Optional.of(intermediate.build());
    } else {
      return Optional.empty();
    }
  }

  @Override
  public Attribute transform(
      final ClassTypeTerm focal,
      final Attribute attribute,
      final Predicate<TypeDescriptor2> bannedTypes) {
    return attribute;
  }


  /**
   * Each array element is cast to JSONObject and parsed in turn, so the result keeps the JSON
   * order.
   */
  private static List<BeanReference> parseMocks(
      final ClassLoaderProvider loader, final JSONArray mocksList) {
    final List<BeanReference> result = new ArrayList<>();
    for(final JSONObject bean : (Iterable<JSONObject>) mocksList) {
      final BeanReference mock = parseMock(loader, bean);
      result.add(mock);
    }
    return result;
  }

  /**
   * The type signature is resolved through the loader and its term cast to ClassTypeTerm; a
   * missing beanName key leaves the name null.
   */
  private static BeanReference parseMock(final ClassLoaderProvider loader,
      final JSONObject container) {
    final String typeSignature = (String) container.get("type");
    final Bound bound = loader.findBound(typeSignature);
    final String beanName = (String) container.get("beanName");
    return new BeanReference((ClassTypeTerm) bound.toTypeTerm(), beanName);
  }
}
