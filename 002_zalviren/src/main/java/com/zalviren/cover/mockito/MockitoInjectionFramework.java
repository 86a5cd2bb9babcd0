package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.function.Memoization;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.system.Injector;
import com.zalviren.cover.project.ProjectRoot;
import com.zalviren.cover.project.services.ServiceLocator;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFramework;
import com.zalviren.tir.BeanSpec;
import com.zalviren.tir.injection.InjectionContext;
import com.zalviren.tir.types.info.model.ClassInfoReader;
import com.zalviren.tir.types.info.model.TypeInfo;
import com.zalviren.tir.types.refs.TypeRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A context injection framework for Mockito-based mocks.
 */
public final class MockitoInjectionFramework implements AttributeFramework {
  public static final ClassName MOCKITO_JUNIT_RUNNER =
      new ClassName("org.mockito.runners", "MockitoJUnitRunner");
  public static final ClassName MOCKITO_EXTENSION =
      new ClassName("org.mockito.junit.jupiter", "MockitoExtension");

  public static final ClassName MOCK_ANNOTATION =
      new ClassName("org.mockito", "Mock");
  public static final ClassName INJECT_MOCKS_ANNOTATION =
      new ClassName("org.mockito", "InjectMocks");

  private final ClassLoader classLoader;
  private final Supplier<MockitoProxy> proxySupplier;

  /**
   * Instantiate a context injection framework for Mockito. Before calling {@link
   * #createContext}, you need to make sure the classloader contains
   * Mockito and its {@link MockitoProxy} service provider.
   *
   * @param classLoader for creating generated classes
   */
  public MockitoInjectionFramework(ClassLoader classLoader) {
    this.classLoader = classLoader;
    // The service lookup waits until the first createContext, so Mockito need only be on the class
    // loader by then. orElse(null) gives null when no provider is found.
    this.proxySupplier = Memoization.memoize(
        () -> (MockitoProxy) ServiceLocator.forClassLoader(this.classLoader)
            .find(ServiceLocator.ServiceType.MockitoFactory)
            .orElse(null)
    );
  }

  @Override
  public boolean accepts(Attribute attribute) {
    return attribute instanceof MockitoAttribute;
  }

  /**
   * Given a Mockito attribute and a generated test class name,
   * obtain a Mockito context and inject it into an instance of the test class.
   *
   * @param attribute to inject
   * @param testClassName fully qualified binary name of a class where the attribute is injected
   *
   * @return Mockito context with an injected set of mocks
   */
  @Override
  public InjectionContext createContext(Attribute attribute, String testClassName) {
    // Only MockitoAttribute is accepted, matching accepts().
    if (!(attribute instanceof MockitoAttribute)) {
      throw new IllegalArgumentException("Attribute is not accepted by Mockito DI framework");
    }

    try {
      final var mockitoAttribute = (MockitoAttribute) attribute;

      final var mockInjector = MockInjector.create(mockitoAttribute, testClassName);
      // The generated class has one annotated field per bean and a no-argument constructor, which
      // the next line relies on.
      final var testClass = mockInjector.loadTestClass(ProjectRoot.fromClassLoader(classLoader));

      Object instance = testClass.getConstructor().newInstance();
      final var mockito = proxySupplier.get();
      // This must run before the fields are read below; until then they hold null.
      mockito.initMocks(instance);

      final var context = new BeanRegistry();

      // Register mocked instances
      for (final var mock : mockitoAttribute.getMocks()) {
        final var mockHandle = mockInjector.readMockValue(mock, instance);
        // Only @Mock values get the invocation recorder; @InjectMocks instances are registered
        // without one.
        mockito.ensureInvocationListener(
            mockHandle.second,
            mockito.getMockInvocationRecorder()
        );
        context.register(mock, mockHandle.second);
      }

      // Register fields annotated with @InjectMocks
      for (final var injectee : mockitoAttribute.getInjectMocks()) {
        final var mockInstanceHandle = mockInjector.readMockValue(injectee, instance);
        context.register(injectee, mockInstanceHandle.second);
      }
      return context;
    } catch (ReflectiveOperationException
        | IllegalArgumentException e
    ) {
      // Reflective failures, including the NoSuchFieldException that readMockValue throws
      // unchecked, surface as an unchecked AssertionError.
      throw new AssertionError("Could not instantiate Mockito context", e);
    }
  }

  @Override
  public Optional<Attribute> parseAttribute(JSONObject json, TypeRef typeRef) {
    // Keys mirror MockitoAttribute.toJson.
    final var kind = (String)json.get("attributeKind");
    if (kind.equals("Mockito")) {
      final var injector = new Injector();
      // mockList feeds calls and injectMocksList feeds results, the same split as
      // MockitoAttribute.partition.
      injector.calls.addAll(
          parseMocks(typeRef, (JSONArray)json.get("mockList")));
      injector.results.addAll(
          parseMocks(typeRef, (JSONArray)json.get("injectMocksList")));
      return Optional.of(injector.toResult());
    }
    return Optional.empty();
  }

  @Override
  public Attribute restrict(
      TypeInfo injectee, Attribute attribute, Predicate<ClassInfoReader> isMock
  ) {
    // Returns the attribute unchanged; the injectee and predicate are ignored.
    return attribute;
  }

  private static List<BeanSpec> parseMocks(TypeRef typeRef, JSONArray mocks) {
    final var result = new ArrayList<BeanSpec>();
    // Every element is cast to JSONObject; any other element raises ClassCastException.
    for (final var entry: (Iterable<JSONObject>) mocks) {
      result.add(parseMock(typeRef, entry));
    }
    return result;
  }

  private static BeanSpec parseMock(TypeRef typeRef, JSONObject spec) {
    final var typeRes = typeRef.lookup((String)spec.get("type"));
    // Null when the JSON has no "beanName", which lets the bean match by type alone.
    final var beanName = (String)spec.get("beanName");
    return new BeanSpec((TypeInfo) typeRes.getType(), beanName);
  }
}
