package com.zalviren.cover.spring;

import com.zalviren.cover.fakeclass.Annotation2;
import com.zalviren.cover.fakeclass.FakeClass;
import com.zalviren.cover.fakeclass.FieldSpec;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.GenerationContext;

/**
 *Builds the fake class that acts as the primary test class.
 *
 *This fake contains the annotations and fields needed to make Spring
 *   actually work.
 */
public final class SpringTestContextBuilder extends FakeClass {
  /**
   *Create a configured fake from the GenerationContext.
   *
   * @param testClassContext the GenerationContext with available methods,
   *   fields and annotations.
   * @param packageName the package of the generated fake test class.
   * @return the fake test class.
   */
  public static SpringTestContextBuilder buildFrom(
      GenerationContext testClassContext,
      String packageName) {
    final SpringTestContextBuilder build;

    build = new SpringTestContextBuilder();
    build.setPackageName(packageName);

    // Annotations whose type has no class name are dropped before conversion.
    testClassContext.getClassAnnotations().stream()
      .filter(annotation -> annotation.getKind().getClassName().isPresent())
      .map(Annotation2::fromModel)
      .forEach(build::addAnnotation);

    testClassContext.getDeclaredFields().stream()
      .map(FieldSpec::fromField)
      .forEach(build::addField);

    return build;
  }

  /**
   *Start the test context.
   *
   * Sandbox permissions are relaxed for the duration of the call.
   *
   * @param springProxy the application bootstrapper
   * @param loader the ClassLoader
   * @return the application context.
   */
  public final ApplicationContext startContext(final SpringProxy springProxy, final ClassLoader loader)
      throws BeanInstantiationException, MissingBeanException, LibraryLinkageException {
    final InMemoryClassLoader classLoader;
    final ClassLoader orgLoader;
    final Class<?> target;

    // The definer sees the given loader's classes through its parent; the defined class's own
    // loader is what becomes the context loader below.
    classLoader = InMemoryClassLoader.createWithParent(loader);
    target = defineClass(classLoader);

    /* The loader of the fake class is the active context class loader
         while the application context is created.
    */
    orgLoader = Thread.currentThread().getContextClassLoader();
    // The relaxed permissions are closed when the block exits, whether createTestContext returns
    // or throws, and before the finally block runs.
    try (UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup permitted =
             new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
      Thread.currentThread().setContextClassLoader(target.getClassLoader());

      return springProxy.createTestContext(target);
    } finally {
      // Restored in finally so the fake's loader never remains the thread's context loader after
      // this call, even on failure.
      Thread.currentThread().setContextClassLoader(orgLoader);
    }
  }
}
