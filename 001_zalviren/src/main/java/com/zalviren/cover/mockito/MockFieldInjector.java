package com.zalviren.cover.mockito;

import com.zalviren.cover.fakeclass.FakeClass;
import com.zalviren.cover.fakeclass.FieldSpec;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class MockFieldInjector {

  /**
   * One field name per bean. compileClass and readField use this same map, so the declared field
   * and the field that is read always agree.
   */
  private Map<BeanReference, String> beanNames;
  private MockitoAttribute data;
  private String packageName;

  private MockFieldInjector(final Map<BeanReference, String> beanNames) {
    this.beanNames = beanNames;
  }

  private FieldSpec toField(
      final BeanReference input,
      final ClassName annotation) {
    final TypeDescriptor2 type = input.type;
    final String fieldName = beanNames.get(input);
    return new FieldSpec(fieldName, TypeTerms.getDescription(type), TypeTerms.getDescriptor(type))
        .addAnnotationNamed(annotation.getTypeDescriptor());
  }

  public static MockFieldInjector create(final MockitoAttribute data,
      final String packageName) {
    // One instance is shared across all beans, so two beans with the same simple type name are
    // both passed to the same unique() call.
    final Streams uniques = new Streams();
    final Function<BeanReference, String> getBeanName =
        (bean) -> {
          return uniques
              .unique(ClassNames.getSimpleName(TypeTerms.getTypeName(bean.type)));
        };
    final Map<BeanReference, String> beanNames =
        data.allEntries().collect(Collectors.toMap(b -> b, getBeanName));
    final MockFieldInjector result = new MockFieldInjector(beanNames);
    result.packageName = packageName;
    result.data = data;
    return result;
  }

  /**
   * Compiles a class that is used to generate and import the mocks.
   *
   * @param classLoader classLoader to define the class with.
   * @return {@link Class} the compiled class..
   */
  public Class<?> compileClass(final InMemoryClassLoader classLoader) {
    final FakeClass clazz = new FakeClass();
    clazz.setPackageName(packageName);
    // Inject-mock fields are added before mock fields.
    data.getInjectMocks()
        .stream()
        .map((bean) -> toField(bean, MockitoFramework.INJECT_MOCKS_ANNOTATION))
        .forEach(clazz::addField);
    data.getElements()
        .stream()
        .map((bean) -> toField(bean, MockitoFramework.MOCK_ANNOTATION))
        .forEach(clazz::addField);
    return clazz
        .withDefaultConstructor().defineClass(classLoader);
  }

  /**
   * Reads a field out of an instance.
   *
   * @param field The field to get the value of.
   * @param instance The instance to get the field from.
   * @return A tuple containing the field name and the instance of the bean.
   */
  public Pair<String, Object> readField(
      final BeanReference field,
      final Object instance) {
    try {
      final String fieldName = beanNames.get(field);
      final java.lang.reflect.Field result =
          instance.getClass().getDeclaredField(fieldName);
      // This lets the read work whatever access the field was given.
      result.setAccessible(true);
      return Pair.of(fieldName, result.get(instance));
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Rethrows the original throwable unchanged, without wrapping checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast is erased and T is inferred as an unchecked type at the call site, so a checked
    // throwable passes without being declared. This line never returns.
    throw (T) thrown;
  }

}
