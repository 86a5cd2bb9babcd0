/*
 * Reports a dependency found at an unsupported version, together with the recommended replacement
 * and whether moving to it is an upgrade. Every constructor funnels into the four-argument one,
 * which derives the upgrade flag. Detail and checkValue can then be set through the chaining
 * withers. As a health-check value the message yields checkValue when it is set, and otherwise the
 * unsupported dependency's string form.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class UnsupportedDependencyMessage extends EnvironmentMessage implements HealthCheckValue {
    public final boolean gradle;
    /**
     * Private; exposed to JSON only as "upgrade" through isUpgrade.
     */
    private final boolean isUpgrade;
    public final Dependency unsupportedDependency;
    public final Dependency recommendedDependency;

    /**
     * Has no constructor parameter; it is set through withDetail or directly as a public field.
     */
    @Nullable
    public String detail = null;

    @Nullable
    public String checkValue = null;

    @TestingOnly
    public static List<UnsupportedDependencyMessage> createTestInstances() {
        return Arrays.asList(
                new UnsupportedDependencyMessage(true,
                        new Dependency("JUnit", "junit", "junit", new Semver("4.6", Semver.SemverType.LOOSE), DependencyScope.TEST),
                        new Dependency("JUnit", "junit", "junit", new Semver("4.12", Semver.SemverType.LOOSE), DependencyScope.TEST)),
                new UnsupportedDependencyMessage(false,
                        new Dependency("JUnit", "junit", "junit", new Semver("4.6", Semver.SemverType.LOOSE), DependencyScope.TEST),
                        new Dependency("JUnit", "junit", "junit", new Semver("4.12", Semver.SemverType.LOOSE), DependencyScope.TEST))
                        .withDetail("Detail goes here."),
                new UnsupportedDependencyMessage(false,
                        new Dependency("Spring core", "spring", "spring-core", new Semver("6.0.6"), DependencyScope.PRODUCTION),
                        new Dependency("Spring core", "spring", "spring-core", new Semver("5.3.23"), DependencyScope.PRODUCTION),
                        "5.3.23")
        );
    }

    public UnsupportedDependencyMessage(@JsonProperty("gradle") final boolean gradle,
                                        @JsonProperty("upgrade") final boolean upgrade,
                                        @JsonProperty("unsupportedDependency") final Dependency unsupportedDependency,
                                        @JsonProperty("recommendedDependency") final Dependency recommendedDependency,
                                        @JsonProperty("checkValue") final String checkValue) {

        this(gradle, unsupportedDependency, recommendedDependency, checkValue);
    }

    @JsonIgnore
    public UnsupportedDependencyMessage(final boolean gradle,
                                        final Dependency unsupportedDependency,
                                        final Dependency recommendedDependency) {

        // Leaves checkValue null, so getCheckValue falls back to the unsupported dependency's
        // toString.
        this(gradle, unsupportedDependency, recommendedDependency, null);
    }

    @JsonIgnore
    public UnsupportedDependencyMessage(final boolean gradle,
                                        final Dependency unsupportedDependency,
                                        final Dependency recommendedDependency,
                                        @Nullable final String checkValue) {
        this.gradle = gradle;
        // Every constructor path reaches this line, so the upgrade flag is always derived by
        // willBeUpgrade from the two dependencies.
        this.isUpgrade = willBeUpgrade(unsupportedDependency, recommendedDependency);
        this.unsupportedDependency = unsupportedDependency;
        this.recommendedDependency = recommendedDependency;
        this.checkValue = checkValue;
    }

    @JsonProperty("upgrade")
    public boolean isUpgrade() {
        return isUpgrade;
    }

    /**
     * Different artifact ids always count as an upgrade. For the same artifact, the recommended
     * version must be at least the unsupported one: JUnit 4.6 to 4.12 gives true, spring-core
     * 6.0.6 to 5.3.23 gives false, and equal versions give true.
     */
    @JsonIgnore
    private static boolean willBeUpgrade(final Dependency unsupportedDependency,
                                  final Dependency recommendedDependency) {
        if (!unsupportedDependency.getArtifactId().equals(recommendedDependency.getArtifactId())) {
            return true;
        }
        return recommendedDependency.getVersion().isGreaterThanOrEqualTo(unsupportedDependency.getVersion());
    }

    /**
     * Mutates this instance and returns it, so calls can chain after a constructor, as in the
     * second sample.
     */
    @JsonIgnore
    public UnsupportedDependencyMessage withDetail(final String detail) {
        this.detail = detail;
        return this;
    }

    /**
     * Overwrites any check value given to the constructor and returns this instance for chaining.
     */
    @JsonIgnore
    public UnsupportedDependencyMessage withCheckValue(final String checkValue) {
        this.checkValue = checkValue;
        return this;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Dependency was found at an unsupported version: " + this.unsupportedDependency;
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // An explicit check value wins, so the third sample returns "5.3.23" instead of the
        // dependency's text.
        if (checkValue != null) {
            return checkValue;
        }
        return unsupportedDependency.toString();
    }
}
