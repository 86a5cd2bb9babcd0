/*
 * Static helpers that other recommenders share, plus a ConditionOracle that hands conditions to a
 * ConditionEvaluator. The helpers compare Semver versions and interpret the
 * RECOMMENDED_SPRING_CORE and RECOMMENDED_SPRING_BOOT facts. Each such fact holds a value or an
 * error, and the helpers unwrap the base message from a BaseException error. A not-detected or
 * skipped message counts as unknown. Other message kinds can still yield a suggested dependency,
 * pulled out of the message itself. SpringCoreTestDetector and SpringSecurityWebDetector call
 * isCoreUsable and recommendedDependency once core has been computed.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.predicate.evaluation.ConditionEvaluator;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.setup.SpringCompatibility;
import com.zalviren.tir.expression.constraint.ast.Condition;
import com.zalviren.tir.oracle.ConditionOracle;
import com.vdurmont.semver4j.Semver;

import java.util.Map;
import java.util.Optional;

public class FactResults implements ConditionOracle {
  /**
   * Set only by the two-argument constructor; evaluate dereferences it.
   */
  private ConditionEvaluator evaluator;

  /**
   * Check a set of dependencies for compatibility and throw an error if the dependency being
   * validated is not supported.
   *
   * @param allDependencies all the dependencies.
   * @param target the target artifact id.
   */
  public static void checkCompatibility(
      final Map<String, Semver> allDependencies, final String target) {
    // Incompatibility is signalled by the thrown BaseException. Callers such as
    // SpringSecurityWebDetector catch it and store it as a fact error.
    SpringCompatibility compatibility = new SpringCompatibility(allDependencies);
    compatibility.checkCompatibility(target);
  }

  /**
   * The result is never below minimum. A version at or above minimum is returned as is; otherwise
   * the larger of clamped and minimum is returned. For example, 4.3.0 with minimum 5.0.0 and
   * clamped 5.3.0 gives 5.3.0, while 5.1.0 gives 5.1.0.
   */
  public static Semver clampVersion(
      final Semver version, final Semver minimum, final Semver clamped) {
    if (version.isLowerThan(minimum)) {
      return maxVersion(clamped, minimum);
    }
    return version;
  }

  /**
   * When the two versions compare equal, a is returned.
   */
  public static Semver maxVersion(final Semver a, final Semver b) {
    if (a.isLowerThan(b)) {
      return b;
    }
    return a;
  }

  /**
   * A value means usable, and having neither a value nor an error means unusable. With an error,
   * core is unusable only when the base message is a not-detected or skipped message. An error
   * that is not a BaseException leaves the filtered Optional empty and so counts as usable.
   */
  public static boolean isCoreUsable(final FactStore store) {
    if (store.allHaveValues(ConfigKeys.RECOMMENDED_SPRING_CORE)) {
      return true;
    }
    if (!store.allHaveErrors(ConfigKeys.RECOMMENDED_SPRING_CORE)) {
      return false;
    }
    final Optional<?> springCoreError =
        ConfigKeys.RECOMMENDED_SPRING_CORE
            .getError(store)
            .filter(error -> error instanceof BaseException)
            .map(error -> ((BaseException) error).getBaseMessage());

    return !springCoreError.isPresent()
        || !(springCoreError.get() instanceof FactNotDetectedMessage
            || springCoreError.get() instanceof FactDetectionSkippedMessage);
  }

  /**
   * Returns the value if there is one. Otherwise it pulls a suggested dependency out of a
   * Java-incompatibility, missing-dependency or unsupported-dependency message. Any other error,
   * or no result at all, gives empty.
   */
  public static Optional<Dependency> recommendedDependency(final FactStore store) {
    if (store.allHaveValues(ConfigKeys.RECOMMENDED_SPRING_CORE)) {
      return ConfigKeys.RECOMMENDED_SPRING_CORE.getValue(store);
    }

    if (store.allHaveErrors(ConfigKeys.RECOMMENDED_SPRING_CORE)) {
      final Optional<?> coreError =
          ConfigKeys.RECOMMENDED_SPRING_CORE
              .getError(store)
              .filter(error -> error instanceof BaseException)
              .map(error -> ((BaseException) error).getBaseMessage());

      if (coreError.isPresent()
          && (coreError.get() instanceof DependencyIncompatibleWithJavaMessage)) {
        return Optional.of(
            ((DependencyIncompatibleWithJavaMessage) coreError.get()).recommendedDependency);
      } else if (coreError.isPresent() && coreError.get() instanceof MissingDependencyMessage) {
        final MissingDependencyMessage depError = (MissingDependencyMessage) coreError.get();
        // CoreCompatibilityDetector builds this list with one entry; an empty list would give an
        // empty Optional.
        return depError.dependencies.stream().findFirst();
      } else if (coreError.isPresent() && coreError.get() instanceof UnsupportedDependencyMessage) {
        return Optional.of(
            ((UnsupportedDependencyMessage) coreError.get()).recommendedDependency);
      }
    }
    return Optional.empty();
  }

  /**
   * Same pattern as recommendedDependency, but only Java-incompatibility and
   * SpringCoreIncompatibleMessage errors are unpacked. For the latter, a BOOT dependency is built
   * from the compatible dependency's version. Missing or unsupported boot errors give empty.
   */
  public static Optional<Dependency> recommendedBootDependency(final FactStore store) {
    if (store.allHaveValues(ConfigKeys.RECOMMENDED_SPRING_BOOT)) {
      return ConfigKeys.RECOMMENDED_SPRING_BOOT.getValue(store);
    }
    if (store.allHaveErrors(ConfigKeys.RECOMMENDED_SPRING_BOOT)) {
      final Optional<?> bootError =
          ConfigKeys.RECOMMENDED_SPRING_BOOT
              .getError(store)
              .filter(error -> error instanceof BaseException)
              .map(error -> ((BaseException) error).getBaseMessage());
      if (bootError.isPresent()
          && (bootError.get() instanceof DependencyIncompatibleWithJavaMessage)) {
        return Optional.of(
            ((DependencyIncompatibleWithJavaMessage) bootError.get()).recommendedDependency);
      } else if (bootError.isPresent() && (bootError.get() instanceof SpringCoreIncompatibleMessage)
      // The recommended boot version takes the version of the compatible dependency.
      ) {
        return Optional.of(
            DependencyType.BOOT.createDependency(
                ((SpringCoreIncompatibleMessage) bootError.get()).compatibleDependency.getVersion()));
      }
    }
    return Optional.empty();
  }

  /**
   * Same rule as isCoreUsable, with the error case checked first: not-detected and skipped
   * messages mean unusable, and having neither a value nor an error means unusable.
   */
  public static boolean isBootUsable(final FactStore store) {
    // Checks whether the recommended boot fact was actually detected.
    if (store.allHaveErrors(ConfigKeys.RECOMMENDED_SPRING_BOOT)) {
      final Optional<?> error =
          ConfigKeys.RECOMMENDED_SPRING_BOOT
              .getError(store)
              .filter(err -> err instanceof BaseException)
              .map(err -> ((BaseException) err).getBaseMessage());

      return !error.isPresent()
          || !(error.get() instanceof FactNotDetectedMessage
              || error.get() instanceof FactDetectionSkippedMessage);
    }
    return store.allHaveValues(ConfigKeys.RECOMMENDED_SPRING_BOOT);
  }

  public FactResults() {}

  public FactResults(ConditionEvaluator evaluator, Class<?> factsClass) {
    this.evaluator = evaluator;
  }

  @Override
  public boolean evaluate(Condition fact, boolean val) {
    return evaluator.evaluate(fact).toBoolean(val);
  }
}
