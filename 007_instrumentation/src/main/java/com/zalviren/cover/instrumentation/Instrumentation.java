/*
 * Maps each agent kind to an ordered list of instrumentation steps and registers each kind with
 * the agent once, wrapped in a StepBasedClassFileTransformer. registerFuzztestAgents registers
 * both kinds and then retransforms the classes named by the file-leak steps. That retransformation
 * only runs when the agent reports support for it.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.cover.agent.Agent;
import com.zalviren.cover.instrumentation.common.InstrumentationCleanupStep;
import com.zalviren.cover.instrumentation.coverage.CoverageStep;
import com.zalviren.cover.instrumentation.leaks.FileLeaksStep;
import com.zalviren.cover.instrumentation.readwrite.NullReferenceTrackerStep;
import com.zalviren.cover.instrumentation.readwrite.ReadWriteStep;
import com.zalviren.cover.instrumentation.staticInitializers.StaticInitializersStep;
import com.zalviren.cover.instrumentation.upgradeTo16.UpgradeToJava16Step;
import com.zalviren.cover.logging.LogSupport;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class Instrumentation {

  private static final Logger logger = LogSupport.getLogger(Instrumentation.class);

  public enum AgentImplementation {
    /**
     * The argument order is the order in which each class's events reach the steps, because the
     * transformer makes the first applicable step the outermost visitor.
     */
    FUZZTEST(
        UpgradeToJava16Step.INSTANCE,
        StaticInitializersStep.INSTANCE,
        CoverageStep.INSTANCE,
        NullReferenceTrackerStep.INSTANCE,
        ReadWriteStep.INSTANCE,
        InstrumentationCleanupStep.INSTANCE),
    FILE_LEAK_DETECTOR(FileLeaksStep.INSTANCE);

    final List<InstrumentationStep> instrumentationSteps;

    AgentImplementation(InstrumentationStep... instrumentationSteps) {
      this.instrumentationSteps = Arrays.asList(instrumentationSteps);
    }
  }

  /**
   * A repeated registerAgent call for a kind in this set adds no second transformer, even with a
   * different retransform flag.
   */
  private static Set<AgentImplementation> registeredAgents = new HashSet<>();

  public static void registerAgent(
      AgentImplementation agentImplementation, boolean canRetransformClasses) {
    if (registeredAgents.contains(agentImplementation)) {
      return;
    }
    registeredAgents.add(agentImplementation);

    StepBasedClassFileTransformer stepBasedClassFileTransformer =
        new StepBasedClassFileTransformer(agentImplementation.instrumentationSteps);

    Agent.registerAgent(stepBasedClassFileTransformer, canRetransformClasses);
  }

  public static void registerFuzztestAgents() {
    registerAgent(AgentImplementation.FUZZTEST, false);
    // Only the file-leak kind gets the retransform flag, matching the classes retransformed below,
    // which come from its steps alone.
    registerAgent(AgentImplementation.FILE_LEAK_DETECTOR, true);

    // retransform classes if agent for file-leaks supports retransformations
    Class[] classesToRetransform =
        AgentImplementation.FILE_LEAK_DETECTOR.instrumentationSteps.stream()
            .map(InstrumentationStep::getRetransformClasses)
            .flatMap(Collection::stream)
            .distinct()
            .toArray(Class[]::new);

    // This runs on every call, even when both kinds were already registered; if no step names
    // classes, the array is empty.
    retransformClasses(classesToRetransform);
  }

  public static void retransformClasses(Class<?> ... classesToRetransform) {
    // Without support this only logs a warning and returns, so the named classes keep their
    // current code.
    if (!Agent.isReTransformationClassesSupported()) {
      logger.warn(
          "The re-transformation is not enabled -> FileLeaksRuntime will be inactive.");
    } else {
      try {
        Agent.retransformClasses(classesToRetransform);
      } catch (UnmodifiableClassException e) {
        throw new IllegalStateException("Retransformation of classes has FAILED.", e);
      }
    }
  }
}
