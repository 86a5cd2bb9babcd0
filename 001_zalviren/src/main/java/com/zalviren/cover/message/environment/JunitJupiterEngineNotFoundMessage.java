/*
 * Reports that the JUnit Jupiter engine is absent from the project's dependencies. It passes the
 * Gradle flag and a dependency list to the base missing-dependency message, and also keeps the
 * engine dependency in its own field. The public constructors either default that dependency to
 * the CommonsDefaults recommended one or use the given one, and make it the sole list entry. The
 * Jackson constructor takes the list as read, so its contents need not match junitJupiter.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JunitJupiterEngineNotFoundMessage extends BaseMissingDependencyMessage {
  public final Dependency junitJupiter;

  public JunitJupiterEngineNotFoundMessage(boolean gradle) {
    this(CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, gradle);
  }

  public JunitJupiterEngineNotFoundMessage(Dependency junitJupiter, boolean gradle) {
    super(gradle, Collections.singletonList(junitJupiter));
    this.junitJupiter = junitJupiter;
  }

  public JunitJupiterEngineNotFoundMessage(
      @JsonProperty("junitJupiter") Dependency junitJupiter,
      @JsonProperty("gradle") boolean gradle,
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    super(gradle, dependencies);
    this.junitJupiter = junitJupiter;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "JUnit Jupiter Engine not found in project dependencies";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<JunitJupiterEngineNotFoundMessage> createTestInstances() {
    return Arrays.asList(
        new JunitJupiterEngineNotFoundMessage(
            CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, true),
        new JunitJupiterEngineNotFoundMessage(
            CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, false),
        new JunitJupiterEngineNotFoundMessage(
            CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, false, false));
  }

  /**
   * Lets the list be empty while junitJupiter stays set: hasJunitJupiter false gives dependencies
   * [] with the field still holding the dependency, as in the third test instance.
   */
  JunitJupiterEngineNotFoundMessage(
      Dependency junitJupiter, boolean gradle, boolean hasJunitJupiter) {
    super(
        gradle,
        hasJunitJupiter ? Collections.singletonList(junitJupiter) : Collections.emptyList());
    this.junitJupiter = junitJupiter;
  }
}
