/*
 * Splits a list of method signatures into test scenarios. generateScenarios first decides which
 * class each method is tested on, substituting a loaded candidate class for instance methods of an
 * abstract class. It then groups the methods by that class and gives each one a ScenarioStrategy
 * through an ordered series of checks, falling back to classifyScenario, which inspects the user
 * class loader for Spring, Spring Boot Test and database libraries. Each class-and-strategy bucket
 * goes to ScenarioStrategy.makeScenarios, and a BaseException from that call becomes an
 * ErrorScenario for the bucket instead of ending the run. buildScenario is a separate static
 * helper that wraps a subject generator in a FallbackTestGenerator when asked to.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.classloading.ClassCache;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.dependency.detector.VersionDetectionException;
import com.zalviren.cover.commons.dependency.detector.DerbyDetectorFactory;
import com.zalviren.cover.commons.dependency.detector.ManifestVersionDetector;
import com.zalviren.cover.commons.dependency.detector.VersionDetector;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.MissingDatabaseImplementationMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.XmlBeanIndex;
import com.zalviren.fuzztest.generators.mocks.ClassNameFinder;
import com.zalviren.fuzztest.ranking.CandidateRanker;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.types.TypeTerms;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.vdurmont.semver4j.Semver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Generates scenarios for a given set of method signatures. A scenario is used to group a set of
 * methods together and generate a test case for that grouping. As such, multiple scenarios might
 * be generated to group all of the given method signatures.
 */
@CallsUserCodeUnprotected
public class ScenarioGenerator {

    private static final Logger logger = LogSupport.getLogger(ScenarioGenerator.class);

    /**
     * Supplies the user class loader, the index reader and the settings that every lookup in this
     * class goes through.
     */
    private final FuzzSession context;
    /**
     * Creates the Derby version detector consulted only when a repository method needs an embedded
     * database.
     */
    private final DerbyDetectorFactory dependencyLookup;
    /**
     * Answers the Spring role questions (component, controller, repository type, validator,
     * request handler, excluded) for classes and methods.
     */
    private final ClassFilter springTypes;

    /**
     * Constructor.
     *
     * @param context The context within which to generate scenarios.
     */
    @DoesNotCallUserCode
    public ScenarioGenerator(FuzzSession context) {
        // The public constructor always uses a new Derby detector factory and class filter; only
        // the private constructor takes them as arguments.
        this(context, new DerbyDetectorFactory(), new ClassFilter());
    }

    @DoesNotCallUserCode
    private ScenarioGenerator(
            FuzzSession context,
            DerbyDetectorFactory dependencyLookup,
            ClassFilter springTypes) {
        this.context = context;
        this.dependencyLookup = dependencyLookup;
        this.springTypes = springTypes;
    }

    /**
     * Maps methods to scenarios. The methods are first grouped by the class on which they will be
     * tested, and each group is then split by the scenario strategy that handles its methods.
     *
     * @param subjectMethods List of method signatures to map to scenarios
     */
    @CallsUserCodeProtected
    public final List<FuzzResult> generateScenarios(List<MethodSignature> subjectMethods) {
        // Collects results across all target classes and strategies in the order they are
        // produced: by class, then by strategy.
        List<FuzzResult> scenarios = new ArrayList<>();

        // Resolves every signature and picks each method's target class in one guarded block; the
        // resulting pair holds the top declaring class and a signature-to-target map whose values
        // may be null.
        var classAndMethods = SafeExecutor.run(
                () -> {
                    // The first signature alone decides the top declaring class used for every
                    // method below, so an empty list fails here.
                    Class<?> topDeclaringClass =
                            subjectMethods
                                    .get(0)
                                    .getClass(context.getUserClassLoader());
                    // Keys are the resolved reflective executables, so the instance-method
                    // filtering below can work on Method objects and still look up the original
                    // signature.
                    Map<Executable, MethodSignature> reflectionExecutableMap =
                            subjectMethods.stream()
                                    .collect(
                                            CollectorUtils.toMap(
                                                    sig -> sig.resolve(context.getUserClassLoader()),
                                                    Function.identity()));

                    boolean isAbstract = ReflectionUtils2.isAbstractClass(topDeclaringClass);
                    // Only non-static Method objects count as instance methods; constructors and
                    // static methods stay on the top declaring class.
                    Set<Method> instanceMethods =
                            reflectionExecutableMap.keySet().stream()
                                    .filter(executable -> !(executable instanceof Constructor))
                                    .filter(Method.class::isInstance)
                                    .map(Method.class::cast)
                                    .filter(method -> !ReflectionUtils2.isStaticMethod(method))
                                    .collect(CollectorUtils.toSet());
                    Map<MethodSignature, Class<?>> map;
                    // An abstract class cannot be instantiated, so only its instance methods are
                    // moved to other classes; in every other case each signature maps straight to
                    // the top declaring class.
                    if (isAbstract && !instanceMethods.isEmpty()) {
                        Map<MethodSignature, Class<?>> targets = new LinkedHashMap<>();
                        // The set difference leaves constructors and static methods, which keep
                        // the abstract class itself as their target.
                        Sets.difference(reflectionExecutableMap.keySet(), instanceMethods)
                                .forEach(executable -> targets.put(reflectionExecutableMap.get(executable), topDeclaringClass));
                        // Candidate names come from the index reader, ranked by a CandidateRanker
                        // and given the abstract class's package name.
                        List<String> candidateClassNames =
                                new ClassNameFinder(
                                        context.getIndexReader(),
                                        new CandidateRanker(),
                                        topDeclaringClass.getPackage().getName())
                                        .findClassNames(topDeclaringClass, 15);
                        // Candidates load through the abstract class's own loader; loadOrNull
                        // gives null for a name that cannot be loaded, and the loop skips it.
                        ClassCache classCache = new ClassCache(topDeclaringClass.getClassLoader());
                        // each remaining method goes to the first candidate class that resolves it
                        // to the same declaration, or to null if there is none
                        instanceMethods.forEach(method -> {
                            for (String className : candidateClassNames) {
                                Class<?> candidate = classCache.loadOrNull(className);
                                // A candidate qualifies when looking the method up on it lands on
                                // the same declaring class, meaning it inherits the method without
                                // overriding it. For example, if Base declares foo() and Impl
                                // extends Base without overriding it, the lookup on Impl returns
                                // Base.foo and Impl is chosen; if Impl overrides foo, the
                                // declaring class is Impl and the next candidate is tried.
                                if (candidate != null
                                        && ReflectionUtils2.findMethodOrThrow(candidate, method.getName(), method.getParameterTypes())
                                                .getDeclaringClass()
                                                .equals(method.getDeclaringClass())) {
                                    targets.put(reflectionExecutableMap.get(method), candidate);
                                    return;
                                }
                            }
                            // A null target groups these methods under the null key, which sorts
                            // first, and classifyScenario then uses the top declaring class for
                            // them.
                            targets.put(reflectionExecutableMap.get(method), null);
                        });
                        map = targets;
                    } else {
                        // Collectors.toMap rejects null values; none occur here, since every value
                        // is the top declaring class.
                        map = reflectionExecutableMap.values().stream()
                                .collect(Collectors.toMap(Function.identity(), sig -> topDeclaringClass));
                    }
                    return Pair.of(topDeclaringClass, map);
                },
                WrapThrowableInBaseException::run,
                null);
        Class<?> topDeclaringClass = classAndMethods.getFirst();
        Map<MethodSignature, Class<?>> targetClassByMethod = classAndMethods.getSecond();

        // ArrayListMultimap accepts the null key from unmatched instance methods and keeps each
        // class's methods in their input order.
        Multimap<Class<?>, MethodSignature> methodsByClass =
                ArrayListMultimap.create();
        subjectMethods.forEach(s -> methodsByClass.put(targetClassByMethod.get(s), s));

        // classes are handled in order of their names, null first
        List<Class<?>> classes = new ArrayList<>(methodsByClass.keySet());
        // compareByName is needed because Class has no natural ordering and the key set may
        // contain null.
        classes.sort(this::compareByName);

        for (Class<?> cls : classes) {
            List<MethodSignature> methods = new ArrayList<>(methodsByClass.get(cls));

            // bucket the methods by the strategy that builds their scenarios
            Map<ScenarioStrategy, List<MethodSignature>> bucketedMethodSignatures =
                    methods.stream()
                            .collect(
                                    Collectors.groupingBy(
                                            sig -> {
                                                // The checks below run in order and the first match
                                                // wins, so equals and hashCode always go to
                                                // EQUALS_AND_HASHCODE, even in a Spring class.
                                                if (NameAndDescriptor.EQUALS
                                                                .matches(sig)
                                                        || NameAndDescriptor.HASH_CODE.matches(
                                                                sig)) {
                                                    return ScenarioStrategy.EQUALS_AND_HASHCODE;
                                                }

                                                // A BaseException from classifyScenario, such as a
                                                // missing-dependency message, is raised inside this
                                                // stream rather than in the per-bucket try below, so
                                                // it is not turned into an ErrorScenario.
                                                ScenarioStrategy returnedTypeStrategy =
                                                        classifyScenario(
                                                                topDeclaringClass,
                                                                cls,
                                                                sig);
                                                if (returnedTypeStrategy == ScenarioStrategy.NON_SPRING
                                                        && EncoderDecoderPairs.isEncoder(sig)) {
                                                    // encode-decode is only used outside of Spring
                                                    return ScenarioStrategy.ENCODE_AND_DECODE;
                                                }

                                                // do not generate scenarios for certain categories
                                                // of methods
                                                Class<?> methodOwnerClass =
                                                        sig.getClass(context.getUserClassLoader());
                                                // Constructors of classes the filter sees as Spring
                                                // components, controllers or repository types are
                                                // trivial; the check uses the signature's own
                                                // declaring class.
                                                if (sig.isConstructor()
                                                        && (springTypes.isComponent(methodOwnerClass)
                                                                || springTypes.isController(
                                                                        methodOwnerClass)
                                                                || springTypes.hasRepositoryType(
                                                                        TypeTerms.eraseClassType(methodOwnerClass)
                                                                                .toRuntimeType()))) {
                                                    return ScenarioStrategy.TRIVIAL_CONSTRUCTOR;
                                                }

                                                // Only a Method can return its declaring type, so a
                                                // constructor gives false here.
                                                Executable executable = sig.resolve(context.getUserClassLoader());
                                                boolean returnsConstructedTyp = executable instanceof Method && ReflectionUtils2.returnsDeclaringType((Method) executable);
                                                // if this method is an "uninteresting" builder
                                                // respond in kind
                                                if (sig.methodName.equals("builder") && returnsConstructedTyp && isNotValuableToTest(sig)) {
                                                    return ScenarioStrategy.TRIVIAL_CONSTRUCTOR;
                                                }

                                                // Builder methods get BUILDER before any testability
                                                // check, so their rating in the index does not
                                                // matter.
                                                if (ReflectionUtils2.isBuilderMethod(sig)) {
                                                    return ScenarioStrategy.BUILDER;
                                                }

                                                {
                                                    Class<?> methodDeclaringClass =
                                                            sig.getClass(context.getUserClassLoader());
                                                    // A method rated not valuable still gets BUILDER
                                                    // when its declaring class has any builder method,
                                                    // as judged by hasAnnotatedMember.
                                                    if (isNotValuableToTest(sig)
                                                            && hasAnnotatedMember(methodDeclaringClass)) {
                                                        return ScenarioStrategy.BUILDER;
                                                    }
                                                }

                                                // Low-value methods left after the builder checks
                                                // are trivial; only methods that match none of the
                                                // earlier checks keep the class-level strategy.
                                                if (isNotValuableToTest(sig)) {
                                                    return ScenarioStrategy.TRIVIAL;
                                                }

                                                // otherwise use the strategy of the class under test
                                                return returnedTypeStrategy;
                                            }));

            // now that the Scenario categories have been formed, actually create scenario
            // objects for them
            for (ScenarioStrategy scenarioStrategy : ScenarioStrategy.values()) {
                // Iterating ScenarioStrategy.values() fixes the output order within a class to the
                // enum's declaration order; strategies without methods get null from the map and
                // are skipped.
                List<MethodSignature> methodsForStrategy =
                        bucketedMethodSignatures.get(scenarioStrategy);

                if (methodsForStrategy != null) {
                    try {
                        // Each bucket runs on its own, so a failing bucket adds one ErrorScenario
                        // that lists its methods while the other buckets and classes still produce
                        // scenarios.
                        SafeExecutor.run(
                                () ->
                                        scenarios.addAll(
                                                scenarioStrategy.makeScenarios(
                                                        cls,
                                                        methodsForStrategy,
                                                        context)), WrapThrowableInBaseException::run, null);
                    } catch (BaseException e) {
                        scenarios.add(
                                new ErrorScenario(
                                        new MethodGroup(methodsForStrategy),
                                        e.getBaseMessage()));
                    }
                }
            }
        }

        return scenarios;
    }

    /**
     * Puts null before any class and otherwise compares names, e.g. null < com.a.Impl <
     * com.b.Impl.
     */
    private int compareByName(@Nullable Class<?> a, @Nullable Class<?> b) {
        if (a == null) {
            if (b == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (b == null) {
            return 1;
        } else {
            return a.getName().compareTo(b.getName());
        }
    }

    /**
     * Builds scenario for specified generator.
     *
     * <p>If fallback is enabled, both first and second generator will run.
     *
     * @param subjectGeneratorSupplier Supplier of generator for test method.
     * @param isFallback If <code>true</code>, second generator will also run.
     * @return Built scenario.
     */
    @CallsUserCodeUnprotected
    static FuzzResult buildScenario(
            Supplier<AbstractSubjectGenerator> subjectGeneratorSupplier,
            boolean isFallback,
            Configuration config) {
        // Without fallback the result is this single generator, with invarianceAsserted set.
        AbstractSubjectGenerator subjectGenerator = subjectGeneratorSupplier.get();
        subjectGenerator.invarianceAsserted = true;
        if (!isFallback) {
            return subjectGenerator;
        }
        // With fallback, a FallbackTestGenerator built on the first generator's target holds two
        // subs in this order: the generator set up above, then a second one from another supplier
        // call.
        final FallbackTestGenerator fallbackGenerator =
                new FallbackTestGenerator(subjectGenerator.getTarget(), config);
        fallbackGenerator.addSub(subjectGenerator);

        final AbstractSubjectGenerator invarianceAssertedGenerator =
                subjectGeneratorSupplier.get();
        fallbackGenerator.addSub(invarianceAssertedGenerator);
        return fallbackGenerator;
    }

    /**
     * Checks whether the index marks a method as not valuable to test.
     */
    @DoesNotCallUserCode
    private boolean isNotValuableToTest(MethodSignature methodSignature) {
        // A method with no testability message in the index defaults to ShouldBeTestedMessage, so
        // it counts as valuable.
        TestabilityMessage methodTestability = context.getIndexReader().testabilityMessage(methodSignature).orElse(new ShouldBeTestedMessage());
        return methodTestability.category().equals(TestabilityMessage.Category.NOT_VALUABLE_TO_TEST);
    }

    /**
     * Returns true when any signature of the class satisfies isBuilderMethod; if
     * MethodSignature.allOf throws IllegalArgumentException for the class, the answer is false.
     */
    @DoesNotCallUserCode
    private static boolean hasAnnotatedMember(Class<?> methodDeclaringClass) {
        try {
            return MethodSignature.allOf(methodDeclaringClass).stream()
                    .anyMatch(ReflectionUtils2::isBuilderMethod);
        } catch (IllegalArgumentException ex) {
            // Class-based technical error (which means we're not interested...)
            return false;
        }
    }

    /**
     * Picks the strategy from the libraries on the user class loader and the Spring role of the
     * class. Without Spring Core every method is NON_SPRING, and Spring Boot Test decides between
     * the Boot-specific strategies and SPRING_FRAMEWORK or SPRING_FRAMEWORK_CONTROLLER. Repository
     * methods under Spring Boot Test also need JPA test, Hibernate and database libraries, and
     * throw BaseException without them.
     */
    @CallsUserCodeUnprotected
    private ScenarioStrategy classifyScenario(
            Class<?> topDeclaringClass,
            @Nullable Class<?> potentialRepositoryType,
            MethodSignature methodSignature) {
        // When a target class is given, the request-handler, repository and component checks use
        // it, while the exclusion, controller and validator checks always use the top declaring
        // class.
        final Class<?> declaringClass =
                potentialRepositoryType != null ? potentialRepositoryType : topDeclaringClass;
        final InMemoryClassLoader classLoader = context.getUserClassLoader();
        final Executable executable = methodSignature.resolve(classLoader);
        // Spring Core presence is checked on the user class loader against the given class
        // resource; without it the method returns NON_SPRING before any other check.
        boolean isSpringPackage =
                new ManifestVersionDetector(
                                "Spring Core",
                                "org.springframework",
                                "spring-core",
                                DependencyScope.PRODUCTION,
                                "org/springframework/core/Constants.class",
                                "Implementation-Version")
                        .isPresent(classLoader);
        if (!isSpringPackage) {
            return ScenarioStrategy.NON_SPRING;
        }

        // Computed once and reused by every Spring branch below to choose between the Spring Boot
        // Test strategy and the plain framework one.
        boolean isSpringTest =
                new ManifestVersionDetector(
                                "Spring Boot Test",
                                "org.springframework.boot",
                                "spring-boot-test",
                                DependencyScope.TEST,
                                "org/springframework/boot/test/context/SpringBootTest.class",
                                "Implementation-Version")
                        .isPresent(context.getUserClassLoader());

        // Exclusion is checked first, so an excluded controller or validator is still NON_SPRING.
        if (springTypes.isExcluded(topDeclaringClass)) {
            return ScenarioStrategy.NON_SPRING;
        } else if (springTypes.isController(topDeclaringClass)) {
            // Controller methods that are not request handlers are treated as components, whether
            // or not Spring Boot Test is present.
            if (!springTypes.isRequestHandler(declaringClass, executable)) {
                return ScenarioStrategy.SPRING_COMPONENT;
            }

            if (isSpringTest) {
                return ScenarioStrategy.SPRING_BOOT_CONTROLLER;
            } else {
                return ScenarioStrategy.SPRING_FRAMEWORK_CONTROLLER;
            }
        } else if (springTypes.isValidator(topDeclaringClass)) {
            if (isSpringTest) {
                return ScenarioStrategy.VALIDATOR;
            } else {
                return ScenarioStrategy.SPRING_FRAMEWORK;
            }
        }
        boolean isRepository = springTypes.hasRepositoryType(TypeTerms.eraseClassType(declaringClass).toRuntimeType());
        boolean isSpringComponent = springTypes.isComponent(declaringClass);
        boolean isSpringController = springTypes.isController(topDeclaringClass);
        // A method is also treated as Spring when any of its parameter types is a controller or
        // component, even if its own class is not.
        boolean mayBeSpring =
                Arrays.stream(executable.getParameterTypes())
                        .anyMatch(
                                cls ->
                                        springTypes.isController(cls)
                                                || springTypes.isComponent(cls));

        // Without Spring Boot Test a repository method gets SPRING_FRAMEWORK and no library checks
        // run.
        if (isRepository) {
            if (!isSpringTest) {
                return ScenarioStrategy.SPRING_FRAMEWORK;
            } else {
                // Both missing libraries are collected before throwing, so a single message can
                // name the autoconfigure and Hibernate dependencies together.
                List<Dependency> missingDependencies = new ArrayList<>();
                // repository tests need the JPA test autoconfiguration and Hibernate
                VersionDetector dataJpaTestAutoconfigureVersion =
                        new ManifestVersionDetector(
                                CommonsDefaults
                                        .SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY,
                                "org/springframework/boot/test/autoconfigure/orm/jpa/DataJpaTest.class",
                                "Implementation-Version");

                VersionDetector hibernateVersion =
                        new ManifestVersionDetector(
                                CommonsDefaults.HIBERNATE_CORE_RECOMMENDED_DEPENDENCY,
                                "org/hibernate/StatelessSession.class",
                                "Implementation-Version");

                if (!dataJpaTestAutoconfigureVersion.isPresent(classLoader)) {
                    missingDependencies.add(
                            CommonsDefaults
                                    .SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY);
                }

                if (!hibernateVersion.isPresent(classLoader)) {
                    missingDependencies.add(
                            CommonsDefaults.HIBERNATE_CORE_RECOMMENDED_DEPENDENCY);
                }

                if (!missingDependencies.isEmpty()) {
                    throw new BaseException(new MissingDependencyMessage(false, missingDependencies));
                }

                VersionDetector hsqldbVersion =
                        new ManifestVersionDetector(
                                CommonsDefaults.HSQLDB_RECOMMENDED_DEPENDENCY,
                                "org/hsqldb/jdbcDriver.class",
                                "Implementation-Version");
                VersionDetector h2Version =
                        new ManifestVersionDetector(
                                CommonsDefaults.H2_RECOMMENDED_DEPENDENCY,
                                "org/h2/Driver.class",
                                "Implementation-Version");

                // Derby counts only when its detected version is lower than or equal to the
                // version of DERBY_RECOMMENDED_DEPENDENCY; a VersionDetectionException resets the
                // detector and counts as no Derby.
                VersionDetector detector = dependencyLookup.createDetector();
                Semver earliestSupportedVersion =
                        CommonsDefaults.DERBY_RECOMMENDED_DEPENDENCY.getVersion();
                boolean derbyDependency;
                try {
                    derbyDependency =
                            detector.getVersion(classLoader).isLowerThanOrEqualTo(
                                    earliestSupportedVersion);
                } catch (VersionDetectionException nse) {
                    detector.reset();
                    derbyDependency = false;
                }

                // At least one of HSQLDB, H2 or a qualifying Derby must be present; otherwise the
                // error lists all three recommended dependencies.
                if (!hsqldbVersion.isPresent(classLoader)
                        && !h2Version.isPresent(classLoader)
                        && !derbyDependency) {
                    throw new BaseException(
                            new MissingDatabaseImplementationMessage(
                                    Arrays.asList(
                                            CommonsDefaults.HSQLDB_RECOMMENDED_DEPENDENCY,
                                            CommonsDefaults.H2_RECOMMENDED_DEPENDENCY,
                                            CommonsDefaults
                                                    .DERBY_RECOMMENDED_DEPENDENCY)));
                }
            }

            // Reached without Spring Boot Test, or with it once every required library has been
            // found.
            return ScenarioStrategy.SPRING_REPOSITORY;
        } else if (isSpringController || isSpringComponent || mayBeSpring || AbstractSpringGenerator.isSpringClass(declaringClass)) {
            if (!isSpringTest) {
                return ScenarioStrategy.SPRING_FRAMEWORK;
            } else {
                return ScenarioStrategy.SPRING_COMPONENT;
            }
        }
        // A class with no Spring role by type or parameters is still Spring when the XML bean
        // index built from the classpath lists the top declaring class; this index is rebuilt on
        // each call.
        boolean isInXmlBeans =
                XmlBeanIndex.build(context.getSettings().getClasspath())
                        .isIndexed(topDeclaringClass, false);
        if (isInXmlBeans) {
            if (!isSpringTest) {
                return ScenarioStrategy.SPRING_FRAMEWORK;
            } else {
                return ScenarioStrategy.SPRING_COMPONENT;
            }
        } else {
            return ScenarioStrategy.NON_SPRING;
        }
    }

}
