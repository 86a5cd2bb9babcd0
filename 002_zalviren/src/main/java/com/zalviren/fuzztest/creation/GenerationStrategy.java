/*
 * Turns a group of members from one class into test generators, with one enum constant per way of
 * generating tests. StrategyPlanner gives each member a constant and calls that constant's create
 * with all the members that share it. TRIVIAL, BUILDER and EQUALS_AND_HASHCODE each build one
 * generator for the whole group. ENCODE_AND_DECODE builds one generator per dependent pair and
 * passes the unpaired members to NON_SPRING. The other constants build one generator per member,
 * and the five Spring constants wrap theirs in a CompositeGenerator with a ReflectiveGenerator
 * fallback.
 */
package com.zalviren.fuzztest.creation;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.spring.xml.SpringTypeChecker;
import com.zalviren.dependency.common.DependencyMap;
import com.zalviren.fuzztest.core.AbstractGenerator;
import com.zalviren.fuzztest.core.GenerationConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * StrategyPlanner iterates these constants in declaration order, so this order fixes the order of
 * generators within each class group.
 */
enum GenerationStrategy {
  /**
   * Builds a single TrivialGenerator whose class under test spans every member of the group, so
   * the group yields exactly one generator whatever its size.
   */
  TRIVIAL {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return Collections.singletonList(
          new TrivialGenerator(new ClassUnderTest(grouping), classUnderTest, generationConfig));
    }
  },
  /**
   * Like TRIVIAL, one BuilderTestCreator covers the whole group rather than one generator per
   * member.
   */
  BUILDER {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return Collections.singletonList(new BuilderTestCreator(new ClassUnderTest(grouping),
                                                              classUnderTest, generationConfig));
    }
  },
  /**
   * Pairs members that depend on each other into encode/decode tests, and hands every member left
   * out of a pair to NON_SPRING, so no member of the group is dropped.
   */
  ENCODE_AND_DECODE {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      generationConfig
          .ensureReady();
      // Only members that are keys in this map start a pair, and each of their targets becomes the
      // second member of one pair.
      final DependencyMap dependencyMap = MemberFilter.buildDependencyMap(grouping);
      final Set<Member> coveredMembers = new LinkedHashSet<>();
      // Emits one EncodeDecodeGenerator per (key member, target) pair, in group order and then
      // target order. peek records the members of each pair's class under test while collect runs,
      // so the set is complete before the remainder is computed. A member used in several pairs
      // appears in several generators but only once in the set.
      final List<EncodeDecodeGenerator> testCreators =
          grouping.stream()
              .filter(dependencyMap::hasKey)
              .flatMap(
                  m1 ->
                      dependencyMap.getTargets(m1).stream()
                          .map(
                              m2 ->
                                  new EncodeDecodeGenerator(
                                      new ClassUnderTest(Arrays.asList(m1, m2)),
                                      classUnderTest,
                                      generationConfig,
                                      dependencyMap)))
              .peek(
                  testCreator -> coveredMembers.addAll(testCreator.getClassUnderTest().getMethods()))
              .collect(Collectors.toList());
      // Members that are in no pair, either as key or as target. For example, with group [a, b, c]
      // and the single pair a→b, only c remains.
      final List<Member> remainder =
          grouping.stream().filter(m -> !coveredMembers.contains(m)).collect(Collectors.toList());
      // Pair generators come first, followed by the per-member NON_SPRING generators for the
      // remainder; an empty remainder adds nothing.
      return Stream.concat(testCreators.stream(),
                           NON_SPRING.create(classUnderTest, remainder, generationConfig).stream())
          .collect(Collectors.toList());
    }
  },
  /**
   * One EqualsHashCodeGenerator receives the whole group, so equals and hashCode of a class are
   * generated together.
   */
  EQUALS_AND_HASHCODE {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return Collections.singletonList(
          new EqualsHashCodeGenerator(new ClassUnderTest(grouping), classUnderTest,
                                      generationConfig));
    }
  },
  /**
   * One generator per member. wrapSupplier returns the ReflectiveGenerator alone, or, when
   * alternate code is enabled, a composite of two separately built instances; this is why a
   * supplier is passed rather than an instance.
   */
  NON_SPRING {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member ->
                  StrategyPlanner.wrapSupplier(
                      () ->
                          new ReflectiveGenerator(member, classUnderTest, generationConfig),
                      generationConfig.getSettings().alsoGenerateAlternateCode(),
                      generationConfig.getSettings().getConfiguration()))
          .collect(Collectors.toList());
    }
  },
  /**
   * For each member, builds a composite of two Spring-aware generators that share the config's
   * bean context. Its reflective fallback uses FallbackMode.ALWAYS, while the other Spring
   * constants use ON_FAILURE.
   */
  SPRING_FRAMEWORK {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member -> {
                final CompositeGenerator compositeGenerator =
                    new CompositeGenerator(new ClassUnderTest(member),
                                           generationConfig.getSettings().getConfiguration());
                compositeGenerator.add(
                    new SpringFrameworkGenerator(member, classUnderTest, generationConfig,
                                                 generationConfig.getSpringSupport().getBeanContext()));
                compositeGenerator.add(new SpringGenerator(
                    member, classUnderTest, generationConfig,
                    generationConfig.getSpringSupport().getBeanContext()));
                compositeGenerator.addFallback(
                    new ReflectiveGenerator(member, classUnderTest, generationConfig),
                    CompositeGenerator.FallbackMode.ALWAYS);
                return compositeGenerator;
              })
          .collect(Collectors.toList());
    }
  },
  /**
   * The first ControllerGenerator receives the both-variants setting. Only when that setting is
   * true is a second one added with false, so the composite holds one or two controller generators
   * before its fallback. The final argument is false here and true in SPRING_BOOT_CONTROLLER,
   * which is the only difference between the two constants.
   */
  SPRING_FRAMEWORK_CONTROLLER {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member -> {
                final CompositeGenerator compositeGenerator =
                    new CompositeGenerator(new ClassUnderTest(member),
                                           generationConfig.getSettings().getConfiguration());
                final boolean generateMvcAndControllerTest =
                    generationConfig.getSettings().generateBothVariants();
                compositeGenerator.add(new ControllerGenerator(
                    member, classUnderTest, generationConfig, generateMvcAndControllerTest,
                    false));
                if (generateMvcAndControllerTest) {
                  compositeGenerator.add(new ControllerGenerator(
                      member, classUnderTest, generationConfig, false, false));
                }
                compositeGenerator.addFallback(
                    new ReflectiveGenerator(member, classUnderTest, generationConfig),
                    CompositeGenerator.FallbackMode.ON_FAILURE);
                return compositeGenerator;
              })
          .collect(Collectors.toList());
    }
  },
  /**
   * Same layout as SPRING_FRAMEWORK_CONTROLLER, but both ControllerGenerators get true as their
   * final argument.
   */
  SPRING_BOOT_CONTROLLER {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member -> {
                final CompositeGenerator compositeGenerator =
                    new CompositeGenerator(new ClassUnderTest(member),
                                           generationConfig.getSettings().getConfiguration());
                final boolean generateWebMvcAndBootTests =
                    generationConfig.getSettings().generateBothVariants();
                compositeGenerator.add(
                    new ControllerGenerator(member, classUnderTest, generationConfig,
                                            generateWebMvcAndBootTests, true));
                if (generateWebMvcAndBootTests) {
                  compositeGenerator.add(new ControllerGenerator(
                      member, classUnderTest, generationConfig, false, true));
                }
                compositeGenerator.addFallback(
                    new ReflectiveGenerator(member, classUnderTest, generationConfig),
                    CompositeGenerator.FallbackMode.ON_FAILURE);
                return compositeGenerator;
              })
          .collect(Collectors.toList());
    }
  },
  /**
   * Same one-or-two layout with RepositoryGenerator; each repository generator gets its own new
   * SpringTypeChecker.
   */
  SPRING_REPOSITORY {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member -> {
                final CompositeGenerator compositeGenerator =
                    new CompositeGenerator(new ClassUnderTest(member),
                                           generationConfig.getSettings().getConfiguration());
                final boolean generateWebMvcAndBootTests =
                    generationConfig.getSettings().generateBothVariants();
                compositeGenerator.add(
                    new RepositoryGenerator(member, classUnderTest, generationConfig,
                                            generateWebMvcAndBootTests, new SpringTypeChecker()));
                if (generateWebMvcAndBootTests) {
                  compositeGenerator.add(new RepositoryGenerator(
                      member, classUnderTest, generationConfig, false, new SpringTypeChecker()));
                }
                compositeGenerator.addFallback(
                    new ReflectiveGenerator(member, classUnderTest, generationConfig),
                    CompositeGenerator.FallbackMode.ON_FAILURE);
                return compositeGenerator;
              })
          .collect(Collectors.toList());
    }
  },
  /**
   * Same one-or-two layout with ComponentGenerator, which takes only the both-variants flag and no
   * final flag.
   */
  SPRING_COMPONENT {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member -> {
                final CompositeGenerator compositeGenerator =
                    new CompositeGenerator(new ClassUnderTest(member),
                                           generationConfig.getSettings().getConfiguration());
                final boolean generateWebMvcAndBootTests =
                    generationConfig.getSettings().generateBothVariants();
                compositeGenerator.add(
                    new ComponentGenerator(member, classUnderTest, generationConfig,
                                           generateWebMvcAndBootTests));
                if (generateWebMvcAndBootTests) {
                  compositeGenerator.add(
                      new ComponentGenerator(member, classUnderTest, generationConfig, false));
                }
                compositeGenerator.addFallback(
                    new ReflectiveGenerator(member, classUnderTest, generationConfig),
                    CompositeGenerator.FallbackMode.ON_FAILURE);
                return compositeGenerator;
              })
          .collect(Collectors.toList());
    }
  },
  /**
   * Same shape as NON_SPRING, but with ValidatorGenerator as the generator that may be built twice
   * when alternate code is enabled.
   */
  VALIDATOR {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(
              member ->
                  StrategyPlanner.wrapSupplier(
                      () -> new ValidatorGenerator(member, classUnderTest, generationConfig),
                      generationConfig.getSettings().alsoGenerateAlternateCode(),
                      generationConfig.getSettings().getConfiguration()))
          .collect(Collectors.toList());
    }
  },
  /**
   * Builds one TrivialConstructorGenerator per member with a fixed TrivialConstructorMessage.
   * Unlike the other constants, it reads neither classUnderTest nor the config.
   */
  TRIVIAL_CONSTRUCTOR {
    @Override
    final List<AbstractGenerator> create(
        @Nullable final Class<?> classUnderTest,
        final List<Member> grouping,
        final GenerationConfig generationConfig) {
      return grouping
          .stream()
          .map(m -> new TrivialConstructorGenerator(
              new ClassUnderTest(m), new TrivialConstructorMessage()))
          .collect(Collectors.toList());
    }
  };

  /**
   * classUnderTest is the grouping class from StrategyPlanner. It is null for members of an
   * abstract class when no concrete candidate class matched them. grouping holds the members of
   * that class that were assigned this strategy.
   */
  abstract List<AbstractGenerator> create(@Nullable Class<?> classUnderTest,
                                          List<Member> grouping,
                                          GenerationConfig generationConfig);
}
