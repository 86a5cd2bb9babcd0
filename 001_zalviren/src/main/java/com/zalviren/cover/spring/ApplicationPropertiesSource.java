package com.zalviren.cover.spring;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 *Identifies Members that can be directly used to populate @Value
 *   annotations from the application properties file.
 */
public class ApplicationPropertiesSource implements MemberProvider {
  /**
   *Load the actual properties themselves.
   *
   * @param loader the effective class loader in force for the test class
   * @param environment the active environment
   * @return the relevant property sources.
   */
  public static List<String> loadProperties(
      ClassLoader loader,
      List<String> environment) {
    final List<String> names;

    names = propertyFileNames(environment);
    // A null loader yields no sources instead of a lookup.
    if (loader == null) {
      return Collections.emptyList();
    }

    return SpringContextFactory.existingClasspathResources(loader, names);
  }

  /**
   *The property files normally active in relation to the provided
   *   environments.
   *
   * @param environment the active environment.
   * @return the property files.
   */
  public static List<String> propertyFileNames(List<String> environment) {
    // With no environments, only the test file is used: [] gives [application-test.properties],
    // while [dev, qa] gives [application-dev.properties, application-qa.properties].
    if (environment.isEmpty()) {
      return Collections.singletonList("application-test.properties");
    }

    return environment.stream()
      .map(env -> String.format("application-%s.properties", env))
      .collect(Collectors.toList());
  }

  /**
   *The base names of properties files, as provided to
   *   Profile annotations, if used.
   *
   * @param fileNames the full file names of the properties
   * @return the base names of the files, constrained as needed
   *   by Profile annotations.
   */
  public static List<String> baseNames(List<String> fileNames) {
    return fileNames.stream()
      .map(ApplicationPropertiesSource::baseName)
      .collect(Collectors.toList());
  }

  /**
   *The base names of properties files, as provided to
   *   Profile annotations, if used.
   *
   * @param fileName the full file names of the properties
   * @return the base names of the files, constrained as needed
   *   by Profile annotations.
   */
  public static String baseName(String fileName) {
    // Drops everything up to the later of the first slash and the first colon. For example,
    // "classpath:app.properties" gives "app.properties", "a/b/c" gives "b/c", and a name with
    // neither is kept whole because max is -1.
    return fileName.substring(1 + Math.max(fileName.indexOf('/'),
                                           fileName.indexOf(':')));
  }

  /**
   * Left at 0 and null by the no-argument constructor.
   */
  private int index;
  private ExpressionPredicate matcher;

  /**
   *Create an empty, non-functional match provider.
   */
  public ApplicationPropertiesSource() {
  }

  /**
   *Create a primary holder for properties as Members.
   *
   * @param index the index in the property file queue for individual
   *   properties.
   * @param matcher the predicate used to rule out inappropriate mocking.
   */
  public ApplicationPropertiesSource(
      int index,
      ExpressionPredicate matcher) {
    this.index = index;
    this.matcher = matcher;
  }

  @Override
  public List<RankedMember> resolveMembers(
      TypeDescriptor targetType,
      ValueRequest request) {
    final boolean viable;

    // Mocking must be allowed and the matcher must accept the type; the second argument is always
    // true.
    viable = (!request.isMockingForbidden()) && matcher.test(targetType, true);
    if (!viable) {
      return Collections.emptyList();
    }

    // One mock candidate, ranked one below the queue index; for example, index 3 gives rank 2.
    return Collections.singletonList(new RankedMember(
      BlockResult.ofStep(new MockInstanceTerm(targetType)),
      index - 1,
      this));
  }
}
