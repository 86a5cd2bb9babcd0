/*
 * Holds the fixed groups of instrumentation steps and installs each group with the agent as its
 * own InstrumentationTransformer. registerInstrumentation registers the groups not yet in the
 * static registeredGroups set. Then, when the agent supports it, it retransforms every class any
 * step names, so already-loaded classes are rewritten too. openModules separately asks the agent
 * to open the modules needed by the registry and by the shaded Kryo Unsafe code.
 * AgentClassLoaderBase calls both, in that order, from its static initialiser.
 */
package com.zalviren.cover.instrument;

import static java.util.Arrays.stream;
import static java.util.stream.Collectors.toList;

import com.zalviren.cover.agent.Agent;
import com.zalviren.cover.blockcoverage.BlockCoverageTransformer;
import com.zalviren.cover.clock.ClockTransformer;
import com.zalviren.cover.instrumentation.BlockStrippingTransformer;
import com.zalviren.cover.fileleaks.FileLeaksPlugin;
import com.zalviren.cover.instrument.fuzz.FuzzTransformer;
import com.zalviren.cover.instrumentation.jsr.JsrInliningClassVisitorFactory;
import com.zalviren.cover.f.readwrite.NullCheckTransformer;
import com.zalviren.cover.f.readwrite.ReadWriteInstrumenter;
import com.zalviren.cover.instrument.threads.StdlibThreadStopper;
import com.zalviren.cover.instrument.threads.ThreadStopper;
import com.zalviren.cover.jvmdependant.ModuleUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.com.esotericsoftware.kryo.unsafe.UnsafeUtil;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Registry of logic responsible for instrumentation of code.
 */
public class InstrumentationRegistry {

  public enum InstrumentationGroup {
    /**
     * Step order matters: InstrumentationTransformer makes the first listed step the outermost
     * visitor, so JsrInliningClassVisitorFactory sees each class first and ClockTransformer sits
     * next to the writer.
     */
    FUZZTEST(
      JsrInliningClassVisitorFactory.INSTANCE,
      FuzzTransformer.INSTANCE,
      BlockCoverageTransformer.INSTANCE,
      NullCheckTransformer.INSTANCE,
      ReadWriteInstrumenter.instance,
      BlockStrippingTransformer.instance,
      ThreadStopper.INSTANCE,
      ClockTransformer.INSTANCE
    ),

    /**
     * Thread-stopping instrumentation of the standard library.
     */
    THREAD_STOPPER_STDLIB(StdlibThreadStopper.INSTANCE),

    /**
     * Instrumentation used to monitor relevant events for the file leak detector.
     */
    FILE_LEAK_DETECTOR(FileLeaksPlugin.INSTANCE);

    final List<InstrumentationStep> instrumentationSteps;

    InstrumentationGroup(InstrumentationStep... instrumentationSteps){
      this.instrumentationSteps = Arrays.asList(instrumentationSteps);
    }
  }

  private static final Logger logger = LogSupport.getLogger(InstrumentationRegistry.class);
  /**
   * Static and unsynchronised; it makes repeat calls skip groups already handed to the agent.
   */
  private static Set<InstrumentationGroup> registeredGroups = new LinkedHashSet<>();

  // CHECKSTYLE.OFF: IllegalCatch

  public static void registerInstrumentation() {
    stream(InstrumentationGroup.values())
      .filter(instrumentationEnum -> !registeredGroups.contains(instrumentationEnum))
      .forEach(instrumentationEnum -> {

        List<Class<?>> classesToInstrument = instrumentationEnum
          .instrumentationSteps
          .stream()
          .flatMap(step -> step.getInstrumentedClasses().stream())
          .collect(toList());
        registeredGroups.add(instrumentationEnum);
        // The flag is true only when some step in the group lists classes to instrument.
        Agent.registerAgent(
          new InstrumentationTransformer(instrumentationEnum.instrumentationSteps),
          !classesToInstrument.isEmpty()
        );
      });

    // Collected from all groups on every call, including groups registered earlier, with
    // duplicates removed.
    Class<?>[] allClassesToInstrument = stream(InstrumentationGroup.values())
      .flatMap(i -> i.instrumentationSteps.stream())
      .flatMap(step -> step.getInstrumentedClasses().stream())
      .distinct()
      .toArray(Class[]::new);
    // When retransformation is unsupported, this step is skipped without any message.
    if (Agent.isReTransformationClassesSupported()) {
      try {
        Agent.retransformClasses(allClassesToInstrument);
      }catch (UnmodifiableClassException e){
        // This propagates to the static block of AgentClassLoaderBase, which logs it; groups
        // registered above stay registered.
        throw new IllegalStateException("Failed to retransform classes", e);
      }
    }
  }

  // CHECKSTYLE.ON: IllegalCatch

  public static void openModules() {
    Agent.injectInstrumentation(instrumentation -> {
      ModuleUtils.openModuleOf(
        instrumentation,
        InstrumentationRegistry.class,
        Pattern.class
      );
      try {
        // A missing class in any of these lookups becomes an IllegalStateException thrown from
        // within the callback.
        ModuleUtils.openModuleOf(instrumentation, UnsafeUtil.class, Class.forName("sun.misc.Unsafe"));
        ModuleUtils.openModuleOf(instrumentation, UnsafeUtil.class, Class.forName("sun.nio.ch.DirectBuffer"));
        ModuleUtils.openModuleOf(instrumentation, UnsafeUtil.class, Class.forName("java.nio.DirectByteBuffer"));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Failed to open internal modules for Kryo", e);
      }
    });
  }
}
