/*
 * Rewrites class bytes as classes load so that a recording runtime can track their objects.
 * premain builds the single transformer, lets every boot-layer module read the runtime's module
 * and registers the transformer. It then retransforms Class and Field and initializes Metadata.
 * Each load goes through transform, which holds one lock and calls instrumentClass. That method
 * skips agent code, generated reflection classes and repeated lambdas, picks a ShadowKind and
 * rewrites the class with ASM when needed. The kind is cached per class, and is derived from the
 * set of classes that were already loaded when the transformer was built.
 */
package com.zalviren.cover.ris.filter;

import com.zalviren.cover.ris.runtime.AgentRuntime;
import com.zalviren.cover.ris.runtime.Metadata;
import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.ris.runtime.classfile.Accessibility;
import com.zalviren.cover.ris.runtime.classfile.ClassFilter;
import com.zalviren.cover.ris.runtime.classfile.ClassHierarchy;
import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.classfile.ClassMetadata;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.text.ObjectMap;
import com.zalviren.cover.ris.runtime.text.ObjectSet;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A transformer that visits the bytecode streams of the classes being
 * instrumented and performs the necessary transformations to
 * introduce the instrumentation.
 */
public final class ShadowTransformer
  implements AutoCloseable, ClassFileTransformer {
  
  /**
   * True for Metadata's internal name, or for a non-JDK class whose internal name starts with
   * RuntimeConfig.target; a JDK class never matches the prefix test.
   */
  public static boolean isAgentClass(String name) {
    boolean jdk = ClassHierarchy.isJdkClass(name);
    String agentClassName = "com/zalviren/cover/ris/runtime/Metadata";

    return name.equals(agentClassName) ||
      (!jdk && name.startsWith(RuntimeConfig.target));
  }
  
  /**
   * The dotted binary form of Metadata's name, derived once from the internal slash form.
   */
  public static final String metadataClassName =
    ValueFormatter.toBinaryName("com/zalviren/cover/ris/runtime/Metadata");

  /**
   * Compares against the internal slash form only, so the dotted name held in metadataClassName
   * gives false here.
   */
  public static boolean isMetadataClass(String name) {
    String agentClassName = "com/zalviren/cover/ris/runtime/Metadata";
    return name.equals(agentClassName);
  }

  /**
   * The set holds dotted names from Class.getName, so "java.lang.Integer" matches but
   * "java/lang/Integer" does not.
   */
  public static boolean isBoxedType(String name) {
    return boxedTypes.contains(name);
  }

  /**
   * A static set of the binary names of wrapper types.
   */
  private static final ObjectSet<String> boxedTypes = new ObjectSet<>();
  static {
    // Besides the eight wrappers, Number, String and Class are listed; computeShadowKind never
    // gives a class in this set a RETRANSFORMED or SUPER/INHERITS kind.
    boxedTypes.add(Boolean.class.getName());
    boxedTypes.add(Byte.class.getName());
    boxedTypes.add(Character.class.getName());
    boxedTypes.add(Short.class.getName());
    boxedTypes.add(Integer.class.getName());
    boxedTypes.add(Long.class.getName());
    boxedTypes.add(Float.class.getName());
    boxedTypes.add(Double.class.getName());
    boxedTypes.add(Number.class.getName());
    boxedTypes.add(String.class.getName());
    boxedTypes.add(Class.class.getName());
  }

  /** The transformer that the agent installed, once it has started. */
  @Nullable
  private static ShadowTransformer instance;

  /**
   * transform synchronizes on this object, so the sets and the cache below are only touched by one
   * thread at a time.
   */
  private Object lock;
  private Instrumentation instrumentation;
  public ClassHierarchy classInfoSource;
  private ClassFilter classIndex;

  /** Classes that have already passed through the transformer. */
  private ObjectSet<ClassKey> seenClasses;

  /**
   * Memo for computeShadowKind, filled lazily by shadowKind, including the superclasses it reaches
   * by recursion.
   */
  private ObjectMap<ClassKey, ShadowKind> shadowKindCache;

  /** A re-transformed set of all shadowed classes */
  private ObjectSet<ClassKey> shadowedClasses;

  /**
   * The classes loaded before the agent started cannot get a shadow field: their objects get
   * their shadow from the runtime instead.
   */
  public ShadowTransformer(Instrumentation instrumentation) {
    this.lock = new Object();
    this.instrumentation = instrumentation;
    this.classInfoSource = new ClassHierarchy();
    this.classIndex = new ClassFilter(classInfoSource);
    this.seenClasses = new ObjectSet<>();
    this.shadowKindCache = new ObjectMap<>();
    this.shadowedClasses = new ObjectSet<>();
    // Snapshot of every class already loaded at construction; arrays and primitives are left out
    // because they have no class file of their own.
    for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
      if (!loaded.isArray() && !loaded.isPrimitive()) {
        shadowedClasses.add(ClassKey.of(loaded));
      }
    }
  }

  /**
   * The agent's start: with COVER_RUNTIME_ENABLED set, opens the trace under COVER_REC_DIR and
   * installs the transformer, so that the classes loaded from now on are recorded.
   */
  public static void premain(@Nullable String arguments, Instrumentation instrumentation) {
    // With the runtime disabled nothing is installed and instance stays null, so getInstance
    // throws from then on.
    if (!RuntimeConfig.runtimeEnabled) {
      Logger2.debug("runtime: disabled, nothing is recorded");
      return;
    }
    // The runtime opens the trace in its static initializer; the thread does not record while the
    // agent starts.
    AgentRuntime.ThreadState state = AgentRuntime.currentThreadState();
    // Recording stays off while the transformer is built and modules are redefined, and is
    // switched back on only once Metadata has been initialized.
    state.setRecording(false);
    ShadowTransformer transformer = new ShadowTransformer(instrumentation);
    // Set before the transformer is registered, so getInstance already succeeds when the first
    // class passes through it.
    instance = transformer;
    // Instrumented JDK classes call the runtime, which the boot loader holds in its unnamed
    // module: every named module has to read it.
    for (Module module : ModuleLayer.boot().modules()) {
      transformer.readAgent(module);
    }
    // The second argument makes the transformer retransform-capable when the JVM allows it;
    // retransformClasses below only reaches transformers registered that way.
    instrumentation.addTransformer(transformer, instrumentation.isRetransformClassesSupported());
    // Loaded before the agent, these get their reflection hooks by retransformation: Class hides
    // the added interface and field, Field reports the fields set through it.
    if (instrumentation.isRetransformClassesSupported()) {
      try {
        // A failure is logged and start-up carries on, leaving Class and Field without their
        // hooks.
        instrumentation.retransformClasses(Class.class, Field.class);
      } catch (Throwable e) {
        Logger2.warn("runtime: unable to retransform the reflection classes: %s", e);
      }
    }
    // Loaded now, Metadata goes through the transformer, so that its calls are recorded.
    Metadata.initialize();
    state.setRecording(true);
    // Sent after recording resumes, so this call is recorded.
    Metadata.currentWorkingDirectory(System.getProperty("user.dir"));
  }

  /** Started in a running JVM, the agent records the classes loaded from then on. */
  public static void agentmain(@Nullable String arguments, Instrumentation instrumentation) {
    premain(arguments, instrumentation);
  }

  @Nullable
  @Override
  public final byte[] transform(
    @Nullable ClassLoader loader, String name, @Nullable Class<?> redefiningClass,
    ProtectionDomain protectionDomain, byte[] fileBuffer)
  {
    // Class loads can happen on several threads at once; the lock serializes them over the shared
    // sets and cache.
    synchronized (lock)
    {
      return instrumentClass(loader, name, redefiningClass, fileBuffer);
    }
  }

  @Nullable
  private byte[] instrumentClass(
      @Nullable ClassLoader loader, String name, @Nullable Class<?> redefiningClass, byte[] fileBuffer)
  {
    AgentRuntime.ThreadState threadState = AgentRuntime.currentThreadState();
    // The flag taken here is put back both after normal handling and in the catch, so the thread's
    // recording state is the same after the call as before.
    boolean previousRecordingState = threadState.consumeRecordingFlag();

    byte[] finalFileBuffer = null;
    // Taken only when logging is on; checkPreloaded compares it with a later snapshot.
    Class<?>[] allClasses = Logger2.logEnabled ?
        instrumentation.getAllLoadedClasses() : null;

    try
    {
      Logger2.trace(
          "transformer: === transform begin ===");

      // From here on the name comes from the parsed class bytes, not from the name argument.
      ClassKey thisClass = classInfoSource.registerClass(fileBuffer, loader);
      name = thisClass.name;

      if (thisClass.loader != loader)
      {
        Logger2.warn(
            "non-delegating class loader of type '%s' defined class '%s': this might break instrumentation",
            loader.getClass().getName(), thisClass.name);
      }

      // Counted before any skip decision, so skipped classes are counted too.
      AgentRuntime.stats.countTransformedClass();

      Logger2.trace("transformer: name '%s', loader '%s/%d', redefined '%s', tid %d",
          thisClass.name,
          thisClass.loader != null? thisClass.loader.getClass().getName() : null,
              System.identityHashCode(thisClass.loader),
          redefiningClass, Thread.currentThread().getId());

      Logger2.dumpClass(thisClass.name, fileBuffer, "before.");

      String skipMessage = null;

      String binaryName = ValueFormatter.toBinaryName(thisClass.name);
      // Agent and shaded library classes are skipped; Metadata is the one exception and goes on to
      // be instrumented.
      boolean myJavaPackage =
          binaryName.startsWith("com.zalviren.cover.ris.") ||
              binaryName.startsWith("com.zalviren.shaded.");

      if (myJavaPackage && !thisClass.name.equals("com/zalviren/cover/ris/runtime/Metadata"))
      {
        skipMessage = "agent code";
      }
      else if (thisClass.name.startsWith("jdk/internal/reflect/Generated"))
      {
        skipMessage = "java 9 reflection generated";
      }
      else
      {
        // A repeated lambda class is skipped, but any other class seen again is logged and
        // transformed again, as happens when Class and Field are retransformed.
        if (seenClasses.contains(thisClass))
        {
          if (thisClass.name.contains("$$Lambda$"))
          {
            skipMessage = "already seen lambda class";
          }
          else
          {
            Logger2.warn(
                "transformer: transforming already seen class: '%s'", thisClass.name);
          }
        }
        else
        {
          seenClasses.add(thisClass);
        }
      }

      if (skipMessage != null)
      {
        Logger2.trace("transformer: skipping class: %s", skipMessage);
      }
      else
      {
        Accessibility accessibility = classIndex.getResult(thisClass);
        ShadowKind shadowKind = shadowKind(thisClass);
        // Only recordClass depends on PRISTINE; the NONE check below runs for every kind.
        if(shadowKind == ShadowKind.PRISTINE)
          AgentRuntime.recordClass(thisClass);
          if(shadowKind == ShadowKind.NONE)
          {
            // A NONE class that still needs special access gets a named Accessibility carrying the
            // reason instead.
            if(accessibility.needsSpecialAccess)
            {
              accessibility = Accessibility.named("unable to determine shadow kind");
            }
          }
        Logger2.trace("transformer: shadow kind: %s", shadowKind);

        // Only logs; the rewrite decision below does not depend on this test.
        if (!accessibility.accessibleFromTarget ||
            !accessibility.localOrPrivate)
        {
          Logger2.trace("transformer: no i/r instrumentation: %s", accessibility.description);
        }

        // Every non-PRISTINE class is rewritten, plus four named classes even when PRISTINE; any
        // other class keeps finalFileBuffer null, which tells the JVM to keep its original bytes.
        if (shadowKind != ShadowKind.PRISTINE ||
            thisClass.name.equals("java/lang/invoke/InnerClassLambdaMetafactory") ||
            thisClass.name.equals("java/lang/reflect/Field") ||
            thisClass.name.equals("java/lang/Class") ||
            thisClass.name.equals("org/springframework/context/support/AbstractApplicationContext"))
        {
            ClassReader reader = new ClassReader(fileBuffer);
            int flags = ClassWriter.COMPUTE_MAXS;
            int majorVersion = ValueFormatter.classMajorVersion(reader);
            // Class files from Java 6 on get stack map frames recomputed, while older ones only
            // get max stack and locals; the reader drops the original frames with SKIP_FRAMES
            // either way.
            if(majorVersion >= Opcodes.V1_6)
            {
              flags = ClassWriter.COMPUTE_FRAMES;
            }

            // The writer gets the class's loader and the hierarchy, which frame computation can
            // need to find the common supertype of two types.
            ClassWriter writer = new ShadowClassWriter(
                thisClass.loader, classInfoSource, reader, flags);
            ClassVisitor visitor = new ShadowClassVisitor(
                this, writer, thisClass, accessibility, shadowKind);

            reader.accept(visitor, ClassReader.SKIP_FRAMES);

            finalFileBuffer = writer.toByteArray();

            Logger2.dumpClass(thisClass.name, finalFileBuffer, "after.");
          }
        }

      // Restored before the proxy branch, whose assert expects recording to have been on before
      // the transform.
      threadState.setRecording(previousRecordingState);

      // For a proxy class the interfaces are recorded and Metadata is told to update, whether or
      // not the bytes were rewritten.
      if (ClassHierarchy.isProxyClass(thisClass.name))
      {
        assert previousRecordingState : "Cannot record interfaces of proxy class";
        classInfoSource.recordInterfaces(thisClass);
        Metadata.update();
      }
    }
    catch (Throwable ex)
    {
      // Any failure leaves the class unchanged by returning null and still restores the recording
      // flag.
      Logger2.warn("transformer: not instrumenting class '%s': %s", name, ex);
      Logger2.warn(ex);
      finalFileBuffer = null;
      threadState.setRecording(previousRecordingState);
    }

    // Runs on both the success and the failure path.
    checkPreloaded(allClasses);

    Logger2.trace("transformer: === transform end ===");
    return finalFileBuffer;
  }

  /**
   * Reports classes that were loaded while transform ran and that the transformer never saw; it
   * does nothing unless logging is on.
   */
  private void checkPreloaded(@Nullable Class<?>[] before)
  {
    if(!Logger2.logEnabled)
    {
      return;
    }

    assert before != null : "Expected non-null before";

    Class<?>[] after = instrumentation.getAllLoadedClasses();

    // Compares counts only: if loading and unloading balance out, nothing is checked.
    if(before.length >= after.length)
    {
      return;
    }

    assert after.length > before.length : String.format(
        "Expected after.length > before.length but after.length = %d and before.length = %d",
        after.length, before.length);

    Class<?>[] newClasses = new Class<?>[after.length];
    int count = 0;

    for(Class<?> clazz : after)
    {
      String name = clazz.getName();

      // Arrays, agent and shaded classes, and java.lang, jdk.internal and sun classes are never
      // reported.
      if(name.startsWith("[") ||
          name.startsWith("com.zalviren.cover.ris.") ||
          name.startsWith("com.zalviren.shaded.") ||
          name.startsWith("java.lang.") ||
          name.startsWith("jdk.internal.") ||
          name.startsWith("sun."))
      {
        continue;
      }

      boolean found = false;
      for(Class<?> c : before)
      {
        if(clazz == c)
        {
          found = true;
          break;
        }
      }

      // A class is reported only if it is absent from the earlier snapshot and was not seen by the
      // transformer; e.g. with 1000 classes before and 1003 after, at most 3 can be reported.
      if(!found &&
          !seenClasses.contains(ClassKey.of(clazz)))
      {
        newClasses[count++] = clazz;
      }
    }

    if(count > 0)
    {
      // The second number is the net growth in loaded classes, not the number of classes scanned.
      Logger2.warn(
          "%d of %d classes loaded while transform() runs should have been pre-loaded:",
          count, after.length - before.length);

      for(int i = 0; i < count; i++)
      {
        Logger2.warn("%s", newClasses[i]);
      }
    }
  }

  /**
   * Computed once per ClassKey; a failed computation caches NONE as well.
   */
  public final ShadowKind shadowKind(ClassKey classKey)
  {
    return shadowKindCache.computeIfAbsent(
        classKey, this::computeShadowKind);
  }

  /**
   * The checks run in order: excluded gives PRISTINE; a class loaded before the agent gives
   * RETRANSFORMED_* only if it needs special access and is not in boxedTypes; an interface gives
   * INTERFACE; special access without a boxed type depends on the superclass; anything else gives
   * NONE.
   */
  private ShadowKind computeShadowKind(ClassKey classKey)
  {
    try
    {
      ClassMetadata classInfo = classInfoSource.getMetadata(classKey);
      Accessibility accessibility = classIndex.getResult(classKey);

      if(classIndex.getExcludeReason(classKey) != null)
      {
        // no re-transformation for excluded classes
        return ShadowKind.PRISTINE;
      }

      if(shadowedClasses.contains(classKey))
      {
        if(accessibility.needsSpecialAccess)
        {
          String classValue = ValueFormatter.toBinaryName(classKey.name);
          if (!boxedTypes.contains(classValue))
          {
              if (classInfo.isInterface())
                return ShadowKind.RETRANSFORMED_INTERFACE;
              return ShadowKind.RETRANSFORMED_CLASS;
          }
        }
        return ShadowKind.PRISTINE;
      }
      else if(classInfo.isInterface())
      {
        return ShadowKind.INTERFACE;
      }
      else if(accessibility.needsSpecialAccess)
      {
        String classValue = ValueFormatter.toBinaryName(classKey.name);
        if (!boxedTypes.contains(classValue))
        {
          // class inheritance relation
          boolean withoutShadow;

          // A class with no superclass has nothing to inherit a shadow field from.
          if(classInfo.superName == null)
          {
            withoutShadow = true;
          }
          else
          {
            ClassKey superKey =
                ClassKey.resolve(classInfo.superName, classKey.loader);
            ShadowKind superSK = shadowKind(superKey);

            // The superclass lacks a shadow when it was not loaded before the agent and its own
            // kind neither defines nor inherits the field; its kind comes through the cache by
            // recursion.
            withoutShadow =
                !shadowedClasses.contains(superKey) &&
                    !superSK.definesShadowField &&
                    !superSK.inheritsShadowField;
          }

          if(withoutShadow)
          {
            if(inheritsShadowedType(classKey))
            {
              return ShadowKind.SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED;
            }
            return ShadowKind.SUPER_NOSHADOW;
          }
          else
          {
            ClassKey superKey = ClassKey.resolve(classInfo.superName, classKey.loader);
            if(shadowedClasses.contains(superKey))
            {
              return ShadowKind.SUPER_RETRANSFORMED;
            }

            // direct is true only when this class reaches a shadowed supertype and no class listed
            // by getSuperclasses does. For example, C implements a preloaded interface R while its
            // superclass B does not reach R, so C gets INHERITS_IMPLEMENTS_RETRANSFORMED.
            boolean direct = true;
            if(inheritsShadowedType(classKey))
            {
              for(ClassKey key : classInfoSource.getSuperclasses(classKey))
              {
                if(inheritsShadowedType(key))
                {
                  direct = false;
                  break;
                }
              }
            }
            else
            {
              direct = false;
            }

            if(direct)
            {
              return ShadowKind.INHERITS_IMPLEMENTS_RETRANSFORMED;
            }
            return ShadowKind.INHERITS;
          }
        }
      }
      return ShadowKind.NONE;
    }
    catch(Exception e)
    {
      // Any exception while reading metadata or resolving supertypes falls back to NONE, which
      // shadowKind then caches.
      ShadowKind sk = ShadowKind.NONE;
      Logger2.warn(
          "setting shadow kind '%s' for class '%s' because: %s",
          sk, classKey, e);
      return sk;
    }
  }

  private boolean inheritsShadowedType(ClassKey classKey)
  {
    // True as soon as any supertype from getAllSupertypes was loaded before the agent; false for a
    // class with none.
    for(ClassKey key : classInfoSource.getAllSupertypes(classKey))
    {
      if(shadowedClasses.contains(key))
      {
        return true;
      }
    }
    return false;
  }

  /** Lets the module read the module of the agent's runtime. */
  public final void readAgent(Module module) {
    Module agent = AgentRuntime.class.getModule();
    // Unnamed modules and modules that already read the agent are left alone; otherwise a single
    // read edge to the runtime's module is added, with no exports or opens.
    if (module.isNamed() && !module.canRead(agent)) {
      instrumentation.redefineModule(module, Set.of(agent), Map.of(), Map.of(), Set.of(), Map.of());
    }
  }

  /**
   * Throws unless premain ran with the runtime enabled.
   */
  public static ShadowTransformer getInstance() {
    // Nothing is instrumented before premain has installed the transformer.
    if (instance == null) {
      throw new IllegalStateException("The Transformer is not yet ready");
    }
    return instance;
  }

  @Override
  public final void close()
  {
    // Closes only the class hierarchy; the transformer stays registered with Instrumentation.
    classInfoSource.close();
  }
}
