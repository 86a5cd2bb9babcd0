/*
 * Builds a fixed set of defaults once, when the class is initialised: one Timeouts value and a
 * table of Dependency constants. Each Dependency pairs a display name with a group, an artifact, a
 * version read from Configuration2 and a PRODUCTION or TEST scope. Several constants are aliases
 * that hold the very same object as another constant, so an identity check between an alias and
 * its source is true.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.utils.Configuration2;

/**
 * Holds only static final members. The static block below must assign each blank final constant
 * exactly once, or the class does not compile.
 */
public class CommonsDefaults {
    /**
     * The private constructor keeps the class from being instantiated, so its members are reached
     * only statically.
     */
    private CommonsDefaults() {}
    /**
     * Reads the three Configuration2 timeouts once, when this class is initialised. Later changes
     * to those fields are not reflected here.
     */
    public static final Timeouts PER_METHOD_TIMEOUTS =
                    new Timeouts(Configuration2.twentySecondsTimeout, Configuration2.minuteTimeout,
                        Configuration2.fourMinutesTimeout);
    /**
     * Left without an initialiser so that the static block sets it. The version is copied from
     * Configuration2 when that block runs, so a later reassignment of the Configuration2 field is
     * not seen here.
     */
    public static final Dependency DERBY_RECOMMENDED_DEPENDENCY;
    public static final Dependency JUNIT_JUPITER_DEPENDENCY_TO_DETECT;
    public static final Dependency JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;
    public static final Dependency JUNIT_DEPENDENCY_TO_DETECT;
    public static final Dependency JUNIT_RECOMMENDED_DEPENDENCY;
    // The testing framework to recommend as a test dependency.
    public static final Dependency TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY;
    public static final Dependency H2_RECOMMENDED_DEPENDENCY;
    public static final Dependency HSQLDB_RECOMMENDED_DEPENDENCY;
    public static final Dependency HAMCREST1_RECOMMENDED_DEPENDENCY;
    public static final Dependency HAMCREST1_DEPENDENCY_TO_DETECT;
    public static final Dependency HAMCREST2_RECOMMENDED_DEPENDENCY;
    public static final Dependency HAMCREST2_DEPENDENCY_TO_DETECT;
    public static final Dependency HIBERNATE_CORE_RECOMMENDED_DEPENDENCY;
    public static final Dependency MOCKITO_RECOMMENDED_DEPENDENCY;
    public static final Dependency SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY;
    public static final Dependency SUREFIRE_PLUGIN_RECOMMENDED_DEPENDENCY;

    static {
        // The group string is a compile-time concatenation that joins to "org.apache.derby". The
        // database engines and Hibernate Core use PRODUCTION scope, while the testing libraries
        // and the Surefire plugin use TEST scope.
        DERBY_RECOMMENDED_DEPENDENCY = new Dependency("Apache Derby Database Engine and Embedded JDBC Driver", "org" +
                        ".apache.derby", "derby", Configuration2.derbyRecommendedVersion, DependencyScope.PRODUCTION);

        // The Jupiter pair shares group and version but differs in artifact: the API artifact is
        // the one to detect, while the engine artifact below is the one to recommend.
        JUNIT_JUPITER_DEPENDENCY_TO_DETECT =
                        new Dependency("JUnit Jupiter", "org.junit.jupiter", "junit-jupiter-api",
                                        Configuration2.latestJunitJupiter5Version, DependencyScope.TEST);
        JUNIT_JUPITER_RECOMMENDED_DEPENDENCY =
                        new Dependency("JUnit Jupiter", "org.junit.jupiter", "junit-jupiter-engine",
                                        Configuration2.latestJunitJupiter5Version, DependencyScope.TEST);
        JUNIT_DEPENDENCY_TO_DETECT = new Dependency("JUnit", "junit", "junit",
                        Configuration2.latestJunit4Version, DependencyScope.TEST);
        // For JUnit 4 one object fills both roles. This alias must stay after the line that
        // assigns its source, because a static initialiser cannot read a blank final field by
        // simple name before that field is assigned.
        JUNIT_RECOMMENDED_DEPENDENCY = JUNIT_DEPENDENCY_TO_DETECT;
        // The recommended testing framework is the Jupiter engine entry, not the JUnit 4 one.
        // Changing the framework means repointing this alias, which must stay below the assignment
        // of its new source.
        TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY = JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;
        H2_RECOMMENDED_DEPENDENCY = new Dependency("H2 Database Engine", "com.h2database", "h2",
                        Configuration2.h2RecommendedVersion, DependencyScope.PRODUCTION);
        HSQLDB_RECOMMENDED_DEPENDENCY =
                        new Dependency("HyperSQL Database", "org.hsqldb", "hsqldb",
                                        Configuration2.hsqldbRecommendedVersion, DependencyScope.PRODUCTION);
        // Hamcrest 1 takes the version setting named for JUnit 4.8.2 and below, and Hamcrest 2
        // takes the one named for Jupiter 5. The alias after each one makes that same object its
        // detect target.
        HAMCREST1_RECOMMENDED_DEPENDENCY =
                        new Dependency("Hamcrest 1", "org.hamcrest", "hamcrest-core",
                                        Configuration2.hamcrestRecommendedVersionForJunit4_8_2AndBelow, DependencyScope.TEST);
        HAMCREST1_DEPENDENCY_TO_DETECT = HAMCREST1_RECOMMENDED_DEPENDENCY;
        HAMCREST2_RECOMMENDED_DEPENDENCY =
                        new Dependency("Hamcrest 2", "org.hamcrest", "hamcrest",
                                        Configuration2.hamcrestRecommendedVersionForJunitJupiter5, DependencyScope.TEST);
        HAMCREST2_DEPENDENCY_TO_DETECT = HAMCREST2_RECOMMENDED_DEPENDENCY;

        HIBERNATE_CORE_RECOMMENDED_DEPENDENCY =
                        new Dependency("Hibernate Core", "org.hibernate", "hibernate-core",
                                        Configuration2.hibernateCoreRecommendedVersion, DependencyScope.PRODUCTION);
        MOCKITO_RECOMMENDED_DEPENDENCY = new Dependency("Mockito", "org.mockito", "mockito-core",
                        Configuration2.mockitoRecommendedVersion, DependencyScope.TEST);

        // Spring Boot Test AutoConfigure gets TEST scope, unlike Hibernate Core above, which gets
        // PRODUCTION scope.
        SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY =
                        new Dependency("Spring Boot Test AutoConfigure", "org.springframework.boot",
                                        "spring-boot-test-autoconfigure",
                                        Configuration2.springBootTestAutoconfigureRecommendedVersion,
                                        DependencyScope.TEST);

        // The Maven build plugin is modelled as a plain Dependency with TEST scope. Its version
        // comes from surefireRecommendedVersion.
        SUREFIRE_PLUGIN_RECOMMENDED_DEPENDENCY = new Dependency("Surefire Plugin", "org.apache.maven.plugins",
                        "maven-surefire-plugin", Configuration2.surefireRecommendedVersion, DependencyScope.TEST);
    }
}
