/*
 * Collects fact detectors, progress checks and recommendations into three ordered lists and hands
 * them, together with a listener, a config factory and a settings mapper, to a new SetupPipeline.
 * Subclasses pick preset groups through withDefaultSteps, withAlternateSteps and
 * withSpecifiedSettings, and any caller can append single items with addStep, addValidator and
 * addTask. Every one of these returns the same builder, so calls can be chained, and items keep
 * the order in which they were added. createConfiguration offers a ready config factory that turns
 * a failed Configuration construction into an empty result.
 */
package com.zalviren.cover.setup;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.checks.ProgressCheck;
import com.zalviren.cover.checks.TestFrameworkDetector;
import com.zalviren.cover.checks.TestingFrameworkDependencyCheck;
import com.zalviren.cover.detection.ClasspathMapDetector;
import com.zalviren.cover.detection.DependencyVersionDetector;
import com.zalviren.cover.detection.DependencyVersionFacts;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.detection.JunitFrameworkDetector;
import com.zalviren.cover.detection.JunitJupiterDetector;
import com.zalviren.cover.detection.MockitoFacts;
import com.zalviren.cover.detection.MockitoInitDetector;
import com.zalviren.cover.detection.MockitoVersionDetector;
import com.zalviren.cover.detection.UserSuppliedFactsDetector;
import com.zalviren.cover.recommendation.CoreCompatibilityDetector;
import com.zalviren.cover.recommendation.DetectionErrorRecommendation;
import com.zalviren.cover.recommendation.FactNotDetectedRecommendation;
import com.zalviren.cover.recommendation.JunitJupiter5Recommendation;
import com.zalviren.cover.recommendation.MockitoRecommendation;
import com.zalviren.cover.recommendation.RecommendationBase;
import com.zalviren.cover.recommendation.RecommendedFactsReporter;
import com.zalviren.cover.recommendation.SpecifiedTemplatesRecommendation;
import com.zalviren.cover.recommendation.SpringBootRecommendation;
import com.zalviren.cover.recommendation.SpringBootTestRecommendation;
import com.zalviren.cover.recommendation.SpringCoreTestDetector;
import com.zalviren.cover.recommendation.SpringCoreVersionRecommendation;
import com.zalviren.cover.recommendation.SpringSecurityWebDetector;
import com.zalviren.cover.recommendation.TestingFrameworkRecommendation;
import com.zalviren.cover.recommendation.UnconditionalErrorRecommendation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/*
 * Creates core setup pipeline.
 */
public class SetupBuilder<Config> {
  /**
   * The three lists keep insertion order and are passed to SetupPipeline when build runs;
   * SetupPipeline copies their items into a list of its own, so steps added after build do not
   * reach a pipeline that was already built.
   */
  private final List<FactDetector> detectors = new ArrayList<>();
  private final List<ProgressCheck> checks = new ArrayList<>();
  private final List<RecommendationBase> recommendations = new ArrayList<>();

  /**
   * Given unchanged to every pipeline this builder creates; SetupPipeline wraps it to record
   * messages.
   */
  private final SetupListener listener;
  /**
   * Both functions are applied later by the pipeline to its FactStore, never by the builder
   * itself.
   */
  private final Function<FactStore, Optional<Config>> configFactory;
  private final Function<FactStore, Map<String, String>> settingsMapper;

  public SetupBuilder(
      final SetupListener listener,
      final Function<FactStore, Optional<Config>> configFactory,
      final Function<FactStore, Map<String, String>> settingsMapper) {
    this.listener = listener;
    this.configFactory = configFactory;
    this.settingsMapper = settingsMapper;
  }

  /**
   * Adds the default detectors, checks and recommendations.
   *
   * @return this builder
   */
  @SuppressWarnings("DiffblueUseArrayList")
  protected SetupBuilder<Config> withDefaultSteps() {
    // Adds two JUnit detectors, three Mockito detectors, one check and four recommendations;
    // calling this twice adds every item a second time, since the lists accept duplicates.
    this.detectors.add(new JunitFrameworkDetector());
    this.detectors.add(new JunitJupiterDetector());

    this.detectors.add(new MockitoVersionDetector());
    this.detectors.add(new MockitoInitDetector());
    this.detectors.add(new MockitoFacts());

    this.checks.add(new TestFrameworkDetector());

    this.recommendations.add(new JunitJupiter5Recommendation());
    this.recommendations.add(new MockitoRecommendation());
    this.recommendations.add(new UnconditionalErrorRecommendation());
    this.recommendations.add(new DetectionErrorRecommendation());
    return this;
  }

  /**
   * Adds the classpath based detectors, checks and recommendations.
   *
   * @return this builder
   */
  protected SetupBuilder<Config> withAlternateSteps() {
    // Can be combined with withDefaultSteps; the items of both end up in the same lists, in the
    // order the two methods are called.
    this.detectors.add(new ClasspathMapDetector());
    this.detectors.add(new DependencyVersionFacts());
    this.detectors.add(new DependencyVersionDetector());

    this.checks.add(new TestingFrameworkDependencyCheck());

    this.recommendations.add(new RecommendedFactsReporter());
    this.recommendations.add(new CoreCompatibilityDetector());
    this.recommendations.add(new SpringCoreVersionRecommendation());
    this.recommendations.add(new SpringSecurityWebDetector());
    this.recommendations.add(new SpringBootRecommendation());
    this.recommendations.add(new SpringBootTestRecommendation());
    this.recommendations.add(new SpringCoreTestDetector());
    this.recommendations.add(new FactNotDetectedRecommendation());
    return this;
  }

  /**
   * Adds steps based on user provided settings.
   *
   * @return this builder
   */
  @SuppressWarnings("DiffblueUseArrayList")
  protected final SetupBuilder<Config> withSpecifiedSettings(
      final String classNameTemplate,
      final String methodNameTemplate,
      final Optional<String> testingFrameworkSpecification,
      final Path testOutputDirectory,
      final ExistingFileBehavior existingFileBehavior) {
    // Goes through addStep and addTask, which append to the same lists as the direct adds in the
    // other preset methods.
    this.addStep(
        new UserSuppliedFactsDetector(
            classNameTemplate,
            methodNameTemplate,
            testingFrameworkSpecification,
            testOutputDirectory,
            existingFileBehavior));
    this.addTask(new SpecifiedTemplatesRecommendation());
    return this;
  }

  /**
   * Creates a new pipeline from the collected steps.
   *
   * @return A new setup pipeline.
   */
  public final SetupPipeline<Config> build() {
    // Each call creates a fresh pipeline, with its own FactStore and message maps, from the lists
    // as they stand now.
    return new SetupPipeline<>(
        this.detectors,
        this.checks,
        this.recommendations,
        this.listener,
        this.configFactory,
        this.settingsMapper);
  }

  /**
   * Appends after anything already added and returns this builder for chaining; addValidator and
   * addTask below do the same for checks and recommendations.
   */
  public final SetupBuilder<Config> addStep(final FactDetector detector) {
    this.detectors.add(detector);
    return this;
  }

  public final SetupBuilder<Config> addValidator(final ProgressCheck check) {
    this.checks.add(check);
    return this;
  }

  public final SetupBuilder<Config> addTask(final RecommendationBase recommendation) {
    this.recommendations.add(recommendation);
    return this;
  }

  /**
   * Fits the configFactory parameter when Config is Configuration, for example as
   * SetupBuilder::createConfiguration.
   */
  protected static Optional<Configuration> createConfiguration(final FactStore context) {
    try {
      return Optional.of(new Configuration(context));
    } catch (final Exception exception) {
      // The constructor throws CreationException without declaring it, so it is caught as
      // Exception and told apart here.
      if (exception instanceof Configuration.CreationException) {
        return Optional.empty();
      }
      // Any other exception is rethrown unchanged; no throws clause is needed because the
      // compiler's precise rethrow sees only unchecked exceptions coming from the try body.
      throw exception;
    }
  }
}
