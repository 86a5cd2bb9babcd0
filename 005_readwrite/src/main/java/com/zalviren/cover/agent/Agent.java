package com.zalviren.cover.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.function.Consumer;

/**
 * The Java agent. Started by {@code -javaagent:readwrite.jar} (premain) or by attaching to a
 * running JVM (agentmain), it keeps the JVM's {@link Instrumentation}, through which the
 * instrumentation registers its class-file transformers. The jar's manifest puts the jar on the
 * boot class path too, so that instrumented JDK classes reach the runtime classes.
 */
public final class Agent {
  private static volatile Instrumentation instrumentation;

  private Agent() {}

  public static void premain(String agentArgs, Instrumentation inst) {
    instrumentation = inst;
  }

  public static void agentmain(String agentArgs, Instrumentation inst) {
    instrumentation = inst;
  }

  private static Instrumentation instrumentation() {
    Instrumentation inst = instrumentation;
    if (inst == null) {
      throw new IllegalStateException(
          "The agent is not started: run the JVM with -javaagent:<path to the readwrite jar>");
    }
    return inst;
  }

  /**
   * Adds a transformer that sees every class defined from now on.
   *
   * @param transformer The transformer.
   * @param canRetransform Whether the transformer also sees classes passed to
   *     {@link #retransformClasses}.
   */
  public static void registerAgent(ClassFileTransformer transformer, boolean canRetransform) {
    instrumentation().addTransformer(transformer, canRetransform);
  }

  /** @return Whether the agent is started and the JVM can retransform classes. */
  public static boolean isReTransformationClassesSupported() {
    Instrumentation inst = instrumentation;
    return inst != null && inst.isRetransformClassesSupported();
  }

  /**
   * Passes already loaded classes through the retransform-capable transformers again.
   *
   * @param classes The classes; none is fine.
   * @throws UnmodifiableClassException If one of the classes cannot be modified.
   */
  public static void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
    instrumentation().retransformClasses(classes);
  }

  /**
   * Hands the JVM's instrumentation to the given action (for example to open modules).
   *
   * @param action The action.
   */
  public static void injectInstrumentation(Consumer<Instrumentation> action) {
    action.accept(instrumentation());
  }
}
