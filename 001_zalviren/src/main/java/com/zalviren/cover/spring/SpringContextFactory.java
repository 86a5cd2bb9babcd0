/*
 * Starts a Spring test context for one generation context inside a relaxed user-code permission
 * scope. Startup failures are turned into a BaseException carrying either a bean lookup message or
 * a context creation message. A SpringTestContextBuilder is built from the definition and target
 * name and started through the proxy. When the definition carries the dirties-context annotation,
 * the proxy is then marked dirty. Two helpers list the property file names for a set of profiles
 * and keep those a class loader can find as "classpath:" locations.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.SpringTestAnnotation;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class SpringContextFactory {
  private static final Logger logger = LogSupport.getLogger(SpringContextFactory.class);

  /**
   * Attempts to start a JUnit spring support context with the given test-class definition.
   *
   * <p>Throws if the context creation fails.
   */
  public static ApplicationContext createContext(
      SpringProxy springProxy,
      GenerationContext def,
      String targetName,
      ClassLoader contextClassLoader) {
    // Try-with-resources closes the relaxed policy whether createContextInternal returns or
    // throws, so the wider permissions last only for startup.
    try (UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup startupPolicy =
        new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
      return createContextInternal(springProxy, def, targetName, contextClassLoader);
    }
  }

  private static ApplicationContext createContextInternal(
      SpringProxy springProxy,
      GenerationContext def,
      String targetName,
      ClassLoader contextClassLoader) {
    SpringTestContextBuilder contextBuilder = SpringTestContextBuilder.buildFrom(def, targetName);
    final ApplicationContext context;
    try {
      context = contextBuilder.startContext(springProxy, contextClassLoader);
    } catch (MissingBeanException e) {
      throw new BaseException(
          new SpringBeanLookupMessage(
              contextBuilder.toString(),
              e.getMissingBeans().getBeanTypes().stream()
                  .map(Class::getName)
                  .collect(Collectors.toList())));
    } catch (LibraryLinkageException | IllegalStateException | BeanInstantiationException e) {
      BaseException exitException;
      // Walks the cause chain from e's cause; at the first ForbiddenByPolicyException, that
      // exception's own cause is rethrown, so a policy block surfaces as its wrapped BaseException
      // instead of a creation message.
      Throwable cause = e.getCause();
      while (cause != null) {
        if (cause instanceof ForbiddenByPolicyException) {
          exitException = (BaseException) cause.getCause();
          throw exitException;
        }
        cause = cause.getCause();
      }

      // Without a policy cause, a missing-bean exception gets the same lookup message as above,
      // and any other failure is wrapped with the builder's description in a creation message.
      if (e instanceof MissingBeanException) {
        exitException =
            new BaseException(buildBeanLookupMessage(contextBuilder, (MissingBeanException) e));
      } else {
        exitException =
            new BaseException(new SpringContextCreationMessage(contextBuilder.toString(), e));
      }
      throw exitException;
    }
    // A definition carrying @DirtiesContext marks the proxy's context as dirty
    if (def.getClassAnnotations().stream()
        .anyMatch(
            annotation ->
                annotation.getKind().equals(SpringTestAnnotation.DIRTIES_CONTEXT))) {
      // Setting this flag makes the proxy's next createTestContext build a clean context instead
      // of reusing one.
      springProxy.markContextDirty();
    }
    return context;
  }

  /**
   * Package-visible so SpringContextStarter can report its last missing-bean failure in the same
   * form.
   */
  static SpringBeanLookupMessage buildBeanLookupMessage(
      SpringTestContextBuilder contextBuilder, MissingBeanException e) {
    return new SpringBeanLookupMessage(
        contextBuilder.toString(),
        e.getMissingBeans().getBeanTypes().stream()
            .map(Class::getName)
            .collect(Collectors.toList()));
  }

  /**
   * Produces the configuration .properties file names: application.properties and one file per
   * active profile.
   */
  public static List<String> profileConfigFiles(List<String> activeProfiles) {
    // For profiles ["dev", "test"] this gives application.properties, application-dev.properties
    // and application-test.properties, in that order; an empty list gives only the base file.
    List<String> files = new ArrayList<>();
    files.add("application.properties");
    activeProfiles.forEach(p -> files.add(String.format("application-%s.properties", p)));
    return files;
  }

  // Note, this does not guarantee that the "$name" is a property source since this might be
  // excluded, the caller needs to make sure of this.
  public static List<String> existingClasspathResources(
      ClassLoader classLoader, List<String> names) {
    // Keeps only names that getResource finds, in input order, each prefixed, e.g.
    // "application.properties" becomes "classpath:application.properties"; names that are not
    // found are dropped.
    List<String> items = new ArrayList<>();
    for (String name : names) {
      URL resource = classLoader.getResource(name);
      if (resource != null) {
        items.add(new StringBuilder("classpath:").append(name).toString());
      }
    }
    return items;
  }
}
