/*
 * Decides how tests are generated for a list of members of one class and returns the generators.
 * plan first assigns each member a concrete class. For an abstract class with instance methods, it
 * searches collected candidate classes that inherit each method; otherwise every member keeps the
 * first member's class. Members are then grouped by that class, and the groups are sorted by class
 * name. Each member gets a GenerationStrategy from equals/hashCode checks, classifyStrategy's
 * Spring and classpath analysis, and testability overrides. Each strategy's members go to
 * GenerationStrategy.create, and a BaseException during creation becomes a
 * TrivialConstructorGenerator carrying its message.
 */
package com.zalviren.fuzztest.creation;

import static com.zalviren.fuzztest.creation.GenerationStrategy.BUILDER;
import static com.zalviren.fuzztest.creation.GenerationStrategy.ENCODE_AND_DECODE;
import static com.zalviren.fuzztest.creation.GenerationStrategy.EQUALS_AND_HASHCODE;
import static com.zalviren.fuzztest.creation.GenerationStrategy.NON_SPRING;
import static com.zalviren.fuzztest.creation.GenerationStrategy.SPRING_BOOT_CONTROLLER;
import static com.zalviren.fuzztest.creation.GenerationStrategy.SPRING_COMPONENT;
import static com.zalviren.fuzztest.creation.GenerationStrategy.SPRING_FRAMEWORK;
import static com.zalviren.fuzztest.creation.GenerationStrategy.SPRING_FRAMEWORK_CONTROLLER;
import static com.zalviren.fuzztest.creation.GenerationStrategy.SPRING_REPOSITORY;
import static com.zalviren.fuzztest.creation.GenerationStrategy.TRIVIAL;
import static com.zalviren.fuzztest.creation.GenerationStrategy.TRIVIAL_CONSTRUCTOR;
import static com.zalviren.fuzztest.creation.GenerationStrategy.VALIDATOR;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.classloading.ClassCache;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.check.ClasspathDependencyCheck;
import com.zalviren.cover.commons.dependency.check.DependencyCheck;
import com.zalviren.cover.commons.dependency.check.DependencyChecker;
import com.zalviren.cover.commons.dependency.check.UnresolvedDependencyException;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.MissingDatabaseImplementationMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.project.ProjectRoot;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.spring.xml.SpringTypeChecker;
import com.zalviren.cover.spring.xml.XmlBeanIndex;
import com.zalviren.fuzztest.generation.constructor.ClassNameCollector;
import com.zalviren.fuzztest.core.AbstractGenerator;
import com.zalviren.fuzztest.core.GenerationConfig;
import com.zalviren.fuzztest.search.SearchFilter;
import com.zalviren.tir.types.ResolvedValue;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.classfile.reader.ClassInfoReader;
import com.zalviren.typeutil.TypeUtils;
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

@CallsUserCodeUnprotected
public class StrategyPlanner {
  /** Logger. */
  private static final Logger logger = LogConfig.getLoggerFor(StrategyPlanner.class);

  /**
   * Answers the Spring stereotype questions, both for plan's constructor override and throughout
   * classifyStrategy.
   */
  private final SpringTypeChecker springTypeChecker;
  /**
   * Used here only for its derby() check; the Spring and Spring Boot presence checks go through
   * DependencyChecker's static factories.
   */
  private final DependencyChecker dependencyChecker;
  /**
   * Supplies the project root, settings, testability analyzer and Spring support to the planner
   * and to every generator it creates.
   */
  private final GenerationConfig context;

  /**
   * Creates a new DependencyChecker and a new SpringTypeChecker for each planner.
   */
  @DoesNotCallUserCode
  public StrategyPlanner(final GenerationConfig context) {
    this(context, new DependencyChecker(), new SpringTypeChecker());
  }

  @DoesNotCallUserCode
  private StrategyPlanner(
      final GenerationConfig context,
      final DependencyChecker dependencyChecker,
      final SpringTypeChecker springTypeChecker) {
    this.context = context;
    this.dependencyChecker = dependencyChecker;
    this.springTypeChecker = springTypeChecker;
  }

  /**
   * Compute generators
   *
   * @return a list of generators with corresponding targets
   */
  @CallsUserCodeProtected
  public final List<AbstractGenerator> plan(final List<Member> membersUnderTest) {
    // Generators accumulate across all class groups in sorted group order; within a group they
    // follow GenerationStrategy declaration order.
    final List<AbstractGenerator> allGenerators = new ArrayList<>();
    // Member-to-class resolution runs under SafeExecutor with WrapThrowableInBaseException::run as
    // its handler. The class of the first member is taken as the class under test, so an empty
    // list makes get(0) throw.
    final Pair<Class<?>, Map<Member, Class<?>>> classAndSpecificClassMapPair =
        SafeExecutor.run(
            () -> {
              final Class<?> classUnderTest =
                  membersUnderTest.get(0).getClass(context.getProjectRoot());
              // Keyed by executable so the set difference below can work on reflective objects and
              // still map each result back to its Member.
              final Map<Executable, Member> membersMap =
                  membersUnderTest
                      .stream()
                      .collect(
                          Subscription.toLinkedHashMap(
                              member -> member.getExecutable(context.getProjectRoot()),
                              Function.identity()));
              final ResolvedValue enclosingClass =
                  TypeInfoFactory.of(classUnderTest).resolve();
              // Only instance methods can be moved to a concrete class; constructors and static
              // methods are filtered out here.
              final Set<Method> declaredMethods =
                  membersMap
                      .keySet()
                      .stream()
                      .filter(member -> !(member instanceof Constructor))
                      .filter(Method.class::isInstance)
                      .map(Method.class::cast)
                      .filter(method -> !ReflectionUtils2.isStaticMethod(method))
                      .collect(Subscription.toLinkedSet());
              final Map<Member, Class<?>> membersAndSpecificClasses;
              // Relocation happens only for an abstract class with at least one instance method;
              // in every other case each member maps to the class under test.
              if (enclosingClass.isAbstract() && !declaredMethods.isEmpty()) {
                final LinkedHashMap<Member, Class<?>> resolvedMembersMap =
                    new LinkedHashMap<>();
                // The executables not in declaredMethods, that is the constructors and static
                // methods, stay on the abstract class itself.
                final Sets.SetView<Executable> difference =
                    Sets.difference(membersMap.keySet(), declaredMethods);
                difference.forEach(size -> resolvedMembersMap
                    .put(membersMap.get(size), classUnderTest));
                // Candidate class names come from the class under test and its package, and are
                // loaded through that class's own class loader.
                final List<String> collectedClasses =
                    new ClassNameCollector(context.getTestabilityAnalyzer(), new SearchFilter(),
                                           classUnderTest.getPackage().getName())
                        .collect(classUnderTest, 15);
                final ClassCache classCache =
                    new ClassCache(classUnderTest.getClassLoader());
                // For each instance method, the first candidate in collected order wins if
                // resolving the method on it finds the same declaring class, meaning the candidate
                // inherits the method without redeclaring it. For example, if abstract A declares
                // run() and candidate B does not override it, resolving on B yields A, so run()
                // maps to B. A B that overrides run() is skipped.
                declaredMethods.forEach(
                    m -> {
                      for (final String collectedClass : collectedClasses) {
                        final Class<?> collectedClassCandidate =
                            classCache.load(collectedClass);
                        // Names that the cache cannot load come back null and are skipped.
                        if (collectedClassCandidate != null) {
                          final Method safeMethod = m;
                          final Class<?> safeCollectedClass = collectedClassCandidate;
                          if (TypeUtils
                              .resolveMethod(safeCollectedClass, safeMethod.getName(),
                                                 safeMethod.getParameterTypes())
                              .getDeclaringClass()
                              .equals(safeMethod.getDeclaringClass())) {
                            resolvedMembersMap.put(membersMap.get(m), safeCollectedClass);
                            return;
                          }
                        }
                      }
                      // No candidate matched, so the member maps to null. It then forms the null
                      // group, which sorts first and reaches classifyStrategy with grouping null.
                      resolvedMembersMap.put(membersMap.get(m), null);
                    });
                membersAndSpecificClasses = resolvedMembersMap;
              } else {
                /* Otherwise we just have a non-specific grouping of methods */
                membersAndSpecificClasses =
                    membersMap
                        .values()
                        .stream()
                        .collect(
                            Collectors.toMap(Function.identity(), member -> classUnderTest));
              }
              // This map's iteration order does not matter here, because the grouping below
              // iterates membersUnderTest itself.
              return Pair.of(classUnderTest, membersAndSpecificClasses);
            },
            WrapThrowableInBaseException::run,
            null);
    final Class<?> classUnderTest = classAndSpecificClassMapPair.getFirst();
    final Map<Member, Class<?>> specificClassifiedSetOfMembers =
        classAndSpecificClassMapPair.getSecond();
    // ArrayListMultimap accepts the null key, and it keeps each class's members in input order.
    final Multimap<Class<?>, Member> classWrapper = ArrayListMultimap.create();
    membersUnderTest.forEach(v -> classWrapper.put(specificClassifiedSetOfMembers.get(v), v));
    final List<Class<?>> classes = new ArrayList<>(classWrapper.keySet());
    // Sorting by name, with the null group first, makes generator order independent of the
    // multimap's key order.
    classes.sort(this::compareByName);
    for (final Class<?> grouping : classes) {
      final List<Member> methodsUnderTest = (List<Member>) classWrapper.get(grouping);
      // Checks run in this order, and the first match wins. equals and hashCode never reach
      // classifyStrategy. A NON_SPRING encode/decode candidate is upgraded to ENCODE_AND_DECODE.
      // After that, constructors of Spring components, repositories and controllers, a
      // not-valuable builder() factory, builder methods and not-valuable members override whatever
      // classifyStrategy chose.
      final Map<GenerationStrategy, List<Member>> strategySets =
          methodsUnderTest
              .stream()
              .collect(
                  Collectors.groupingBy(
                      member -> {
                        if (MethodSignature.EQUALS.matches(member)
                            || MethodSignature.HASH_CODE.matches(member)) {
                          return EQUALS_AND_HASHCODE;
                        }
                        // classifyStrategy can throw BaseException for missing dependencies.
                        // Because this call sits outside the try below, such an exception leaves
                        // plan instead of becoming a TrivialConstructorGenerator.
                        final GenerationStrategy strategy =
                            classifyStrategy(classUnderTest, grouping, member);
                        if (strategy == NON_SPRING
                            && MemberFilter.isEncodeDecodeCandidate(member)) {
                          return ENCODE_AND_DECODE;
                        }
                        final Class<?> underlyingClass =
                            member.getClass(context.getProjectRoot());
                        if (member.isConstructor()
                             && (springTypeChecker.isComponent(underlyingClass)
                                 || springTypeChecker.isRepository(underlyingClass)
                                 || springTypeChecker.isController(underlyingClass))) {
                          return TRIVIAL_CONSTRUCTOR;
                        }
                        final Executable executable =
                            member.getExecutable(context.getProjectRoot());
                        // A method named builder that returns its own declaring type, and that the
                        // analyzer deems not valuable, is handled as a trivial constructor rather
                        // than as a builder.
                        if ((executable instanceof Method
                              && ReflectionUtils2.returnsDeclaringType((Method) executable))
                             && member.name.equals("builder") && isNotValuable(member)) {
                          return TRIVIAL_CONSTRUCTOR;
                        }
                        // A real builder method goes to BUILDER even if it is valuable. A
                        // not-valuable member goes to BUILDER only if its class has some builder
                        // method; otherwise it goes to TRIVIAL.
                        if (ReflectionUtils2.isBuilderMethod(member)) {
                          return BUILDER;
                        } else if (isNotValuable(member)
                                   && hasUsableMethod(member.getClass(context.getProjectRoot()))) {
                          return BUILDER;
                        } else if (isNotValuable(member)) {
                          return TRIVIAL;
                        }
                        return strategy;
                      }));
      // A strategy that no member of this group received has no entry, so get returns null and the
      // strategy is skipped.
      for (final GenerationStrategy strategy : GenerationStrategy.values()) {
        final List<Member> membersForGeneration = strategySets.get(strategy);
        if (membersForGeneration == null) {
          continue;
        }
        // addAll runs only after create has returned its whole list, so a failing strategy
        // contributes no partial generators. Instead, one TrivialConstructorGenerator over all of
        // its members carries the exception's message.
        try {
          SafeExecutor.run(
              () ->
                  allGenerators.addAll(
                      strategy.create(grouping, membersForGeneration, context)),
              WrapThrowableInBaseException::run,
              null);
        } catch (final BaseException e) {
          allGenerators.add(
              new TrivialConstructorGenerator(
                  new ClassUnderTest(membersForGeneration),
                  e.getBaseMessage()));
        }
      }
    }
    return allGenerators;
  }

  /**
   * Compare by Name
   *
   * @param first The first class to compare
   * @param second The second class to compare
   * @return a negative number, zero or a positive number as the first sorts before, with or
   *     after the second; {@code null} sorts first
   */
  private int compareByName(@Nullable final Class<?> first, @Nullable final Class<?> second) {
    // For example, sorting [B, null, A] gives [null, A, B]; non-null classes compare by fully
    // qualified name.
    if (first == null) {
      if (second == null) {
        return 0;
      }
      return -1;
    } else if (second == null) {
      return 1;
    }
    return first.getName().compareTo(second.getName());
  }

  @CallsUserCodeUnprotected
  static AbstractGenerator wrapSupplier(final Supplier<BaseGenerator> generatorSupplier,
                                        final boolean alsoGenerateAlternateCode,
                                        final Configuration configuration) {
    // The first instance is marked primary. When alternate code is on, the supplier runs a second
    // time, so it must build a new generator on each call. The composite then holds the primary
    // first and the second instance after it, under the primary's class under test.
    final BaseGenerator result = generatorSupplier.get();
    result.primary = true;
    if (!alsoGenerateAlternateCode) {
      return result;
    }
    final CompositeGenerator compositeGenerator =
        new CompositeGenerator(result.getClassUnderTest(), configuration);
    compositeGenerator.add(result);
    compositeGenerator.add(generatorSupplier.get());
    return compositeGenerator;
  }

  @DoesNotCallUserCode
  private boolean isNotValuable(final Member member) {
    // When the analyzer gives no assessment, a ShouldBeTestedMessage is used in its place before
    // its category is compared with NOT_VALUABLE_TO_TEST.
    return context
        .getTestabilityAnalyzer()
        .assess(member)
        .orElse(new ShouldBeTestedMessage())
        .category()
        .equals(TestabilityMessage.Category.NOT_VALUABLE_TO_TEST);
  }

  @DoesNotCallUserCode
  private static boolean hasUsableMethod(final Class<?> clazz) {
    // A class that Member.forClass rejects with IllegalArgumentException counts as having no
    // builder method.
    try {
      return Member.forClass(clazz).stream().anyMatch(ReflectionUtils2::isBuilderMethod);
    } catch (final IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Checks in this order, and the first matching rule returns: Spring missing, unsupported class,
   * controller, validator, entity, then the Spring-managed tests. Controller, validator,
   * unsupported and repository checks read classUnderTest. Request-handler, entity and component
   * checks read the concrete class when one was found.
   */
  @CallsUserCodeUnprotected
  private GenerationStrategy classifyStrategy(
      final Class<?> classUnderTest, @Nullable final Class<?> grouping, final Member fut) {
    // `grouping` is null when no concrete class was found for the member
    final Class<?> actualClassToTest = grouping == null ? classUnderTest : grouping;
    final ProjectRoot projectRoot = context.getProjectRoot();
    final Executable methodUnderTest = fut.getExecutable(projectRoot);
    // is Spring on the project's classpath at all?
    if (!DependencyChecker.spring().isPresent(projectRoot)) {
      return NON_SPRING;
    }
    // is this Spring Boot application?
    final boolean isSpringBoot =
        DependencyChecker.springBoot().isPresent(context.getProjectRoot());
    // classes excluded from Spring handling
    if (springTypeChecker.isUnsupported(classUnderTest)) {
      return NON_SPRING;
    }
    // controllers: request handlers get MVC tests, other methods are tested as components
    if (springTypeChecker.isController(classUnderTest)) {
      if (springTypeChecker.isRequestHandler(actualClassToTest, methodUnderTest)) {
        if (isSpringBoot) {
          return SPRING_BOOT_CONTROLLER;
        }
        return SPRING_FRAMEWORK_CONTROLLER;
      } else {
        return SPRING_COMPONENT;
      }
    }
    // Validators become VALIDATOR under Spring Boot and SPRING_FRAMEWORK otherwise, and skip every
    // later check.
    if (springTypeChecker.isValidator(classUnderTest)) {
      if (isSpringBoot) {
        return VALIDATOR;
      }
      return SPRING_FRAMEWORK;
    }
    final boolean isEntity =
        springTypeChecker.isEntityType(ClassInfoReader.read(actualClassToTest).toTypeInfo());
    final boolean isComponent = springTypeChecker.isComponent(actualClassToTest);
    final boolean isRepository = springTypeChecker.isRepository(classUnderTest);
    // True when any parameter type is itself a controller or component class, which pulls the
    // member into Spring handling below.
    final boolean isCommandLineMethod =
        Arrays.stream(methodUnderTest.getParameterTypes())
                  .anyMatch(
                      s ->
                          springTypeChecker.isController(s)
                              || springTypeChecker.isComponent(s));
    // Under Spring Boot, an entity needs both the JPA test autoconfiguration and Hibernate core on
    // the classpath. Each missing one is listed in a single MissingDependencyMessage, so with
    // neither present both appear.
    if (isEntity) {
      if (isSpringBoot) {
        final ProjectRoot safeProjectRoot = projectRoot;
        final List<Dependency> missingDependencies = new ArrayList<>();
        final DependencyCheck jpa =
            new ClasspathDependencyCheck(
                CommonsDefaults.SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY,
                "org/springframework/boot/test/autoconfigure/orm/" + "jpa/DataJpaTest.class",
                "Implementation-Version");
        final DependencyCheck hibernate =
            new ClasspathDependencyCheck(CommonsDefaults.HIBERNATE_CORE_RECOMMENDED_DEPENDENCY,
                                         "org/hibernate/StatelessSession" + ".class",
                                         "Implementation-Version");
        if (!jpa.isPresent(safeProjectRoot)) {
          missingDependencies.add(
              CommonsDefaults.SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY);
        }
        if (!hibernate.isPresent(safeProjectRoot)) {
          missingDependencies.add(CommonsDefaults.HIBERNATE_CORE_RECOMMENDED_DEPENDENCY);
        }
        if (!missingDependencies.isEmpty()) {
          throw new BaseException(new MissingDependencyMessage(false, missingDependencies));
        }
        // at least one supported database must be within the project
        final DependencyCheck hsqldb =
            new ClasspathDependencyCheck(CommonsDefaults.HSQLDB_RECOMMENDED_DEPENDENCY,
                                         "org/hsqldb/jdbcDriver" + ".class",
                                         "Implementation-Version");
        final DependencyCheck h2 =
            new ClasspathDependencyCheck(CommonsDefaults.H2_RECOMMENDED_DEPENDENCY,
                                         "org/h2/Driver.class", "Implementation-Version");
        // Derby counts only if its resolved version is at or below the recommended Derby version.
        // A newer Derby, or one whose version cannot be resolved, counts as absent, and the
        // unresolved case is also reported.
        final DependencyCheck derbyDependency = dependencyChecker.derby();
        final Semver maxAllowedVersion = CommonsDefaults.DERBY_RECOMMENDED_DEPENDENCY.getVersion();
        boolean derby;
        try {
          final Semver derbyVersion = derbyDependency.getVersion(safeProjectRoot);
          derby = derbyVersion.isLowerThanOrEqualTo(maxAllowedVersion);
        } catch (final UnresolvedDependencyException e) {
          derbyDependency.reportUnresolved();
          derby = false;
        }
        // Any one of the three databases is enough to proceed. When none qualifies, the exception
        // lists all three recommended dependencies.
        if (!hsqldb.isPresent(safeProjectRoot) && !h2.isPresent(safeProjectRoot) && !derby) {
          throw new BaseException(
              new MissingDatabaseImplementationMessage(
                  Arrays.asList(CommonsDefaults.HSQLDB_RECOMMENDED_DEPENDENCY,
                                CommonsDefaults.H2_RECOMMENDED_DEPENDENCY,
                                CommonsDefaults.DERBY_RECOMMENDED_DEPENDENCY)));
        }
        return SPRING_REPOSITORY;
      }
      // Without Spring Boot, entities use plain Spring framework generation and skip the
      // dependency and database checks.
      return SPRING_FRAMEWORK;
    }
    // A class that is not a repository or component, has no component-typed parameter and is not
    // Spring-managed can still be a bean declared in XML on the configured classpath; otherwise it
    // gets NON_SPRING.
    if (!isRepository && !isComponent && !isCommandLineMethod
        && !SpringUtils.isSpringManaged(actualClassToTest)) {
      final boolean isXmlBean =
          XmlBeanIndex.forClasspath(context.getSettings().getClasspath())
                          .isManagedClass(classUnderTest, false);
      if (isXmlBean) {
        return isSpringBoot ? SPRING_COMPONENT : SPRING_FRAMEWORK;
      }
      return NON_SPRING;
    }
    // Every remaining Spring-related member becomes SPRING_COMPONENT under Spring Boot and
    // SPRING_FRAMEWORK otherwise.
    return isSpringBoot ? SPRING_COMPONENT : SPRING_FRAMEWORK;
  }
}
