/*
 * Turns a list of method signatures, an optional receiver type and a fuzz session into FuzzResult
 * scenarios, with one strategy per constant. TRIVIAL, BUILDER and EQUALS_AND_HASHCODE build a
 * single scenario over the whole method group. NON_SPRING, VALIDATOR and TRIVIAL_CONSTRUCTOR build
 * one scenario per method. The Spring constants build a FallbackTestGenerator per method, adding
 * Spring-specific sub-generators first and a plain SimpleMethodGenerator last. ENCODE_AND_DECODE
 * pairs encoders with decoders and hands every method left unpaired to NON_SPRING. A null thisType
 * is passed through to each generator unchanged.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringTestAnnotations;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.FuzzSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * The constants keep no state; everything they use arrives through makeScenarios' parameters.
 */
enum ScenarioStrategy {
  /**
   * One constructor scenario covering all the given methods.
   */
  TRIVIAL {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return Collections.singletonList(new ConstructorTestGenerator(
          new MethodGroup(methods),
          thisType,
          session));
    }
  },

  /**
   * One builder scenario covering all the given methods.
   */
  BUILDER {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return Collections.singletonList(new BuilderTestGenerator(
          new MethodGroup(methods),
          thisType,
          session));
    }
  },

  /**
   * Pairs each encoder with each of its decoders; the methods left over get the NON_SPRING
   * scenarios.
   */
  ENCODE_AND_DECODE {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      session.getState();
      // The pairs map each encoder to its decoders, so the containsKey filter below keeps only
      // methods that act as encoders.
      SpringTestAnnotations pairs =
          EncoderDecoderPairs.groupPairs(methods);
      // Collects every method that appears in any built round-trip group, encoders and decoders
      // alike, so both are left out of the default scenarios; LinkedHashSet ignores duplicates
      // when a decoder is shared by several encoders.
      Set<MethodSignature> encoderMethods = new LinkedHashSet<>();

      // Example: methods [enc, dec, other] with enc paired to [dec] give one RoundTripGenerator
      // over [enc, dec], so encoderMethods becomes {enc, dec}. The peek fills encoderMethods only
      // while collect runs, so this must finish before remainingMethods is computed.
      List<FuzzResult> encoderDecoderTests = methods.stream()
          .filter(pairs::containsKey)
          .flatMap(encoder -> makeScenariosForEncoder(session, pairs, encoder, thisType))
          .peek(test -> encoderMethods.addAll(test.getTarget().getMethods()))
          .collect(Collectors.toList());

      // An encoder whose decoder list is empty yields no round-trip scenario, never enters
      // encoderMethods, and so falls through to NON_SPRING here.
      List<MethodSignature> remainingMethods = methods.stream()
          .filter(m -> !encoderMethods.contains(m))
          .collect(Collectors.toList());

      // Run the default scenario across those methods not covered by the encode/decode pairs
      List<FuzzResult> defaultScenarios =
          NON_SPRING.makeScenarios(thisType, remainingMethods, session);

      // Round-trip scenarios come first, in encoder order, followed by the defaults; in the
      // example above that is one round trip plus one scenario for other.
      return Stream.concat(encoderDecoderTests.stream(), defaultScenarios.stream())
          .collect(Collectors.toList());
    }

    // Each decoder gets its own scenario, so an encoder with three decoders produces three
    // RoundTripGenerators, each sharing the full pairs map.
    private Stream<RoundTripGenerator> makeScenariosForEncoder(
        FuzzSession session,
        SpringTestAnnotations pairs,
        MethodSignature encoder,
        Class<?> thisType) {
      // One scenario is built per decoder paired with this encoder. Each method group holds
      // exactly two methods: the encoder, then the decoder.
      return pairs.valuesOf(encoder).stream()
          .map(decoder -> new RoundTripGenerator(
              new MethodGroup(Arrays.asList(encoder, decoder)),
              thisType,
              session,
              pairs));
    }
  },

  /**
   * One equals/hashCode scenario covering all the given methods.
   */
  EQUALS_AND_HASHCODE {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return Collections.singletonList(new EqualsHashCodeGenerator(
          new MethodGroup(methods),
          thisType,
          session));
    }
  },

  /**
   * The default scenario: one plain method scenario per method.
   */
  NON_SPRING {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      // An empty method list gives an empty result, not an error.
      return methods.stream()
          .map(expMethod -> makeScenario(expMethod, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature expMethod, Class<?> thisType, FuzzSession session) {
      // The SimpleMethodGenerator is handed to buildScenario as a supplier rather than built here,
      // together with the session's scenario options and configuration.
      return ScenarioGenerator.buildScenario(
          () -> new SimpleMethodGenerator(expMethod, thisType, session),
          session.getSettings().getScenarioOptions(),
          session.getSettings().getConfiguration());
    }
  },

  SPRING_FRAMEWORK {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(expMethod -> makeScenario(expMethod, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature expMethod, Class<?> thisType, FuzzSession session) {
      // Each method gets its own fallback over a one-method group. Subs are added in order:
      // configured, then functional, both with the session's Spring factories, and finally the
      // plain method generator.
      FallbackTestGenerator scenario = new FallbackTestGenerator(
          new MethodGroup(expMethod),
          session.getSettings().getConfiguration());

      // This sub and the functional one below use the one-argument addSub; only the plain
      // generator is given an explicit completeness strategy.
      scenario.addSub(new ConfiguredTestGenerator(
          expMethod,
          thisType,
          session,
          session.getSpringProxy().getSpringFactories()));

      scenario.addSub(new SpringFunctionalScenario(
          expMethod,
          thisType,
          session,
          session.getSpringProxy().getSpringFactories()));

      // Run the default scenario across the method
      scenario.addSub(
          new SimpleMethodGenerator(expMethod, thisType, session),
          FallbackTestGenerator.CompletenessStrategy.COMPLETE);
      return scenario;
    }
  },

  SPRING_FRAMEWORK_CONTROLLER {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(helper -> makeScenario(helper, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature expMethod, Class<?> thisType, FuzzSession session) {
      FallbackTestGenerator scenario = new FallbackTestGenerator(
          new MethodGroup(expMethod),
          session.getSettings().getConfiguration());
      // The integration-tests setting becomes the first flag of the first context scenario. With
      // the setting true the subs are context(true, false), context(false, false) and simple; with
      // it false they are context(false, false) and simple.
      boolean isSpringController = session.getSettings().isSpringIntegrationTests();

      scenario.addSub(
          new SpringContextScenario(
              expMethod, thisType, session, isSpringController, false));

      // The extra context scenario is added only when the first one used the flag; otherwise it
      // would repeat context(false, false).
      if (isSpringController) {
        scenario.addSub(
            new SpringContextScenario(
                expMethod, thisType, session, false, false));
      }

      // Unlike in SPRING_FRAMEWORK, the plain generator here is marked INCOMPLETE.
      scenario.addSub(
          new SimpleMethodGenerator(
              expMethod,
              thisType,
              session),
          FallbackTestGenerator.CompletenessStrategy.INCOMPLETE);
      return scenario;
    }
  },

  SPRING_BOOT_CONTROLLER {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(helper -> makeScenario(helper, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature expMethod, Class<?> thisType, FuzzSession session) {
      FallbackTestGenerator scenario = new FallbackTestGenerator(
          new MethodGroup(expMethod),
          session.getSettings().getConfiguration());
      // Same layout as SPRING_FRAMEWORK_CONTROLLER, except that the second SpringContextScenario
      // flag is true in both context scenarios.
      boolean isSpringController = session.getSettings().isSpringIntegrationTests();

      scenario.addSub(
          new SpringContextScenario(
              expMethod, thisType, session, isSpringController, true));

      if (isSpringController) {
        scenario.addSub(
            new SpringContextScenario(
                expMethod, thisType, session, false, true));
      }

      scenario.addSub(
          new SimpleMethodGenerator(
              expMethod,
              thisType,
              session),
          FallbackTestGenerator.CompletenessStrategy.INCOMPLETE);
      return scenario;
    }
  },

  SPRING_REPOSITORY {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(helper -> makeScenario(helper, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature expMethod, Class<?> thisType, FuzzSession session) {
      FallbackTestGenerator scenario = new FallbackTestGenerator(
          new MethodGroup(expMethod),
          session.getSettings().getConfiguration());
      // Same layout again with SpringRepositoryScenario; each instance gets its own new
      // ClassFilter.
      boolean isSpringRepository = session.getSettings().isSpringIntegrationTests();

      // With the setting true the subs are repository(true), repository(false) and simple; with it
      // false they are repository(false) and simple.
      scenario.addSub(
          new SpringRepositoryScenario(
              expMethod, thisType, session, isSpringRepository, new ClassFilter()));

      if (isSpringRepository) {
        scenario.addSub(
            new SpringRepositoryScenario(
                expMethod, thisType, session, false, new ClassFilter()));
      }

      scenario.addSub(
          new SimpleMethodGenerator(
              expMethod,
              thisType,
              session),
          FallbackTestGenerator.CompletenessStrategy.INCOMPLETE);
      return scenario;
    }
  },

  SPRING_COMPONENT {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(helper -> makeScenario(helper, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature expMethod, Class<?> thisType, FuzzSession session) {
      FallbackTestGenerator scenario = new FallbackTestGenerator(
          new MethodGroup(expMethod),
          session.getSettings().getConfiguration());

      // Mirrors the repository layout: with the setting true, SpringClassGenerator is added twice,
      // first with true and then with false, before the INCOMPLETE plain generator.
      boolean isSpringComponent = session.getSettings().isSpringIntegrationTests();
      scenario.addSub(new SpringClassGenerator(expMethod, thisType, session, isSpringComponent));

      if (isSpringComponent) {
        scenario.addSub(new SpringClassGenerator(expMethod, thisType, session, false));
      }

      scenario.addSub(
          new SimpleMethodGenerator(expMethod, thisType, session),
          FallbackTestGenerator.CompletenessStrategy.INCOMPLETE);
      return scenario;
    }
  },

  /**
   * One sandboxed scenario per method, built the same way as NON_SPRING's.
   */
  VALIDATOR {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(helper -> makeScenario(helper, thisType, session))
          .collect(Collectors.toList());
    }

    private FuzzResult makeScenario(
        MethodSignature helper, Class<?> thisType, FuzzSession session) {
      // Built the same way as NON_SPRING's makeScenario, with the same settings.
      return ScenarioGenerator.buildScenario(
          () -> new SimpleMethodGenerator(helper, thisType, session),
          session.getSettings().getScenarioOptions(),
          session.getSettings().getConfiguration());
    }
  },

  /**
   * Reports each method as a trivial constructor instead of testing it.
   */
  TRIVIAL_CONSTRUCTOR {
    @Override
    final List<FuzzResult> makeScenarios(
        @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session) {
      return methods.stream()
          .map(helper -> makeScenario(helper, session))
          .collect(Collectors.toList());
    }

    // Each method becomes its own ErrorScenario carrying a TrivialConstructorMessage, so creating
    // its targets throws a BaseException with that message and no test is built.
    private FuzzResult makeScenario(MethodSignature helper, FuzzSession session) {
      return new ErrorScenario(
          new MethodGroup(helper),
          new TrivialConstructorMessage());
    }
  };

  /**
   * Given a list of method signatures relevant to this scenario, make the scenarios for those
   * methods.
   *
   * @param thisType for staticness we might not have this type
   * @param methods to create scenarios for
   * @param session for the current context
   * @return the scenarios
   */
  abstract List<FuzzResult> makeScenarios(
      @Nullable Class<?> thisType, List<MethodSignature> methods, FuzzSession session);
}
