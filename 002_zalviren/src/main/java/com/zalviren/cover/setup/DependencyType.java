package com.zalviren.cover.setup;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.dependency.check.ClasspathDependencyCheck;
import com.zalviren.cover.commons.dependency.check.DependencyCheck;
import com.zalviren.cover.commons.i.Fact;
import com.vdurmont.semver4j.Semver;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Spring artifacts whose versions the environment checks detect and recommend, each with the
 * fact holding its detected version and the fact holding the recommended dependency.
 */
public enum DependencyType {
  CORE("Spring Core", "org.springframework", "spring-core", DependencyScope.PRODUCTION,
      "org/springframework/core/SpringVersion.class",
      ConfigKeys.DETECTED_SPRING_CORE, ConfigKeys.RECOMMENDED_SPRING_CORE),
  WEB("Spring Web", "org.springframework", "spring-web", DependencyScope.PRODUCTION,
      "org/springframework/web/bind/annotation/RequestMapping.class",
      ConfigKeys.DETECTED_SPRING_WEB, ConfigKeys.RECOMMENDED_SPRING_WEB),
  TEST("Spring Test", "org.springframework", "spring-test", DependencyScope.TEST,
      "org/springframework/test/context/TestContext.class",
      ConfigKeys.DETECTED_SPRING_TEST, ConfigKeys.RECOMMENDED_SPRING_TEST),
  BOOT("Spring Boot", "org.springframework.boot", "spring-boot", DependencyScope.PRODUCTION,
      "org/springframework/boot/SpringApplication.class",
      ConfigKeys.DETECTED_SPRING_BOOT, ConfigKeys.RECOMMENDED_SPRING_BOOT),
  BOOT_TEST("Spring Boot Test", "org.springframework.boot", "spring-boot-test",
      DependencyScope.TEST, "org/springframework/boot/test/context/SpringBootTest.class",
      ConfigKeys.DETECTED_SPRING_BOOT_TEST, ConfigKeys.RECOMMENDED_SPRING_BOOT_TEST),
  SECURITY_WEB("Spring Security Web", "org.springframework.security", "spring-security-web",
      DependencyScope.PRODUCTION, "org/springframework/security/web/SecurityFilterChain.class",
      ConfigKeys.DETECTED_SPRING_SECURITY_WEB, ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB);

  private final String name;
  private final String groupId;
  private final String artifactId;
  private final DependencyScope scope;
  private final String resourcePath;
  private final Fact<Semver> detectedFact;
  private final Fact<Dependency> recommendedFact;

  DependencyType(String name, String groupId, String artifactId, DependencyScope scope,
      String resourcePath, Fact<Semver> detectedFact, Fact<Dependency> recommendedFact) {
    this.name = name;
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.scope = scope;
    this.resourcePath = resourcePath;
    this.detectedFact = detectedFact;
    this.recommendedFact = recommendedFact;
  }

  /** The artifact at the given version. */
  public Dependency createDependency(final Semver version) {
    return new Dependency(name, groupId, artifactId, version, scope);
  }

  /** The check finding the artifact on a class path; its library key is the artifact id. */
  public DependencyCheck getDetector() {
    return new ClasspathDependencyCheck(name, groupId, artifactId, scope, resourcePath,
        "Implementation-Version");
  }

  /** The fact holding the version detected for the artifact. */
  public Fact<Semver> getDetectedFact() {
    return detectedFact;
  }

  /** The fact holding the dependency recommended for the artifact. */
  public Fact<Dependency> getRecommendedFact() {
    return recommendedFact;
  }

  public static List<Fact<Semver>> getAllDetectedFacts() {
    return Stream.of(values()).map(DependencyType::getDetectedFact).collect(Collectors.toList());
  }

  public static List<Fact<Dependency>> getAllRecommendedFacts() {
    return Stream.of(values()).map(DependencyType::getRecommendedFact)
        .collect(Collectors.toList());
  }
}
