/*
 * Builds per-method summaries, made of a return-value provenance and a set of effects, for one
 * class and for the classes its methods call, one level deep. analyze runs everything in the
 * constructor's wake, and analyzeLevel walks the classes level by level with a shared visited set.
 * analyzeClass runs ASM's Analyzer with a fresh ProvenanceInterpreter on each method. It then
 * turns the resulting frames into effects through collectEffects and gathers call targets through
 * collectCalls to form the next level. Summaries go into one map keyed by signature, which the
 * public query methods read. One Budget is shared across every method analyzed.
 */
package com.zalviren.provenance;

import com.zalviren.classinfo.ClassRepository;
import com.zalviren.analysis.dataflow.provenance.ClassFilters;
import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.a.a.c.graph.MethodCall;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.symbolic.opcodes.CallOp;
import com.zalviren.symbolic.opcodes.Opcode;
import com.zalviren.symbolic.opcodes.OpcodeRegistry;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.BudgetExhaustedException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;
import com.zalviren.tir.utils.Summary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

public class ProvenanceAnalyzer {
  private static final Logger logger = LogSupport.getLogger(ProvenanceAnalyzer.class);

  /**
   * A later put for the same signature replaces the earlier summary, and iteration follows
   * analysis order.
   */
  private final Map<MethodSignature, Summary> summaries = new LinkedHashMap<>();

  /**
   * Every interpreter this analyzer creates receives this same budget, so all methods at all
   * levels draw on one allowance.
   */
  private final com.zalviren.cover.commons.system.Budget context;

  /**
   * The whole analysis finishes before this returns, and afterwards the instance is only queried.
   * It starts at depth 0 with the single given class.
   */
  public static ProvenanceAnalyzer analyze(
      final ClassNode classNode,
      final com.zalviren.cover.commons.system.Budget context,
      final ClassRepository classRepository) {
    ProvenanceAnalyzer analyzer = new ProvenanceAnalyzer(context);
    analyzer.analyzeLevel(Collections.singleton(classNode), classRepository, 0);
    return analyzer;
  }

  private ProvenanceAnalyzer(com.zalviren.cover.commons.system.Budget context) {
    this.context = context;
  }

  /**
   * Spans all levels, so a class reached again is skipped, and classes that call each other cannot
   * loop.
   */
  private Set<ClassNode> visited = new LinkedHashSet<>();

  // Analyses the given classes, then the classes their methods call, down to depth 1.
  private void analyzeLevel(
      Set<ClassNode> classes, ClassRepository classRepository, int depth) {
    // Depth 0 is the root class and depth 1 its direct callees; classes found from depth-1 classes
    // arrive as depth 2 and are dropped here.
    if (depth > 1) {
      return;
    }
    Set<ClassNode> nextLevel = new LinkedHashSet<>();
    for (ClassNode classNode : classes) {
      // add returns false for a class analyzed earlier, so its calls are not gathered twice.
      if (visited.add(classNode)) {
        nextLevel.addAll(analyzeClass(classNode, classRepository));
      }
    }
    analyzeLevel(nextLevel, classRepository, depth + 1);
  }

  private Set<ClassNode> analyzeClass(ClassNode classNode, ClassRepository classRepository) {
    Set<ClassNode> reachableTypes = new LinkedHashSet<>();
    for (MethodNode method : classNode.methods) {
      final Set<Effect> effects = new LinkedHashSet<>();
      // A new interpreter per method is needed because it holds that method's slot-to-parameter
      // map and its accumulated return value.
      final ProvenanceInterpreter interpreter = new ProvenanceInterpreter(method, context);
      final String className = classNode.name;
      try {
        final Analyzer<ProvenanceValue> analyzer = new Analyzer<ProvenanceValue>(interpreter);
        // The Analyzer returns one frame per instruction after reaching its fixpoint, and effects
        // are read from those frames.
        effects.addAll(collectEffects(method, analyzer.analyze(className, method), context));
      } catch (AnalyzerException error) {
        // Budget exhaustion inside the interpreter arrives as the cause of an AnalyzerException;
        // rethrowing it lets the caller see exhaustion instead of a logged broken class.
        if (error.getCause() instanceof BudgetExhaustedException) {
          throw (BudgetExhaustedException) error.getCause();
        }
        logger.info(
            LogSupport.getVerboseMarker(),
            "{} seems to be invalid; in particular {} could not be analyzed. "
                + "This is likely due to a broken jar file. Try replacing this class with a valid version.",
            className,
            MethodSignature.of(ClassNames.toDottedName(className), method.name, method.desc)
                .format(MethodSignature.Qualification.UNQUALIFIED));
        // Any other failure ends the whole class: later methods get no summary, and types gathered
        // from earlier methods are not returned, so nothing from this class reaches the next
        // level.
        return Collections.emptySet();
      }
      final MethodSignature signature =
          MethodSignature.of(ClassNames.toDottedName(className), method.name, method.desc);
      // Only reached after a successful analysis; the return value is null when no return
      // instruction merged a value.
      summaries.put(signature, new Summary(interpreter.getReturnValue(), effects));
      // Owners the repository can't find, and those rejected by ClassFilters.isNotJavaClass, are
      // dropped. The method's own class appears too, because collectCalls includes the current
      // method, but it is already in visited.
      reachableTypes.addAll(
          collectCalls(method, classNode.name).stream()
              .map(call -> classRepository.findClass(call.signature.className))
              .filter(Optional::isPresent)
              .map(Optional::get)
              .filter(ClassFilters.isNotJavaClass())
              .collect(com.zalviren.cover.commons.stream.CollectorUtils.toSet()));
    }
    return reachableTypes;
  }

  /**
   * Frames line up with method.instructions by index. Instructions whose opcode is -1 (ASM labels,
   * line numbers, frame nodes) and opcodes with no registry entry add nothing.
   */
  private static Set<Effect> collectEffects(
      final MethodNode method,
      final Frame<ProvenanceValue>[] frames,
      final com.zalviren.cover.commons.system.Budget context) {
    final Set<Effect> effects = new LinkedHashSet<>();
    for (int i = 0; i < frames.length; ++i) {
      final Frame<ProvenanceValue> frame = frames[i];
      final AbstractInsnNode instruction = method.instructions.get(i);
      final int opcode = instruction.getOpcode();
      if (opcode >= 0) {
        final Opcode codeImplementation = OpcodeRegistry.forOpcode(opcode);
        if (codeImplementation != null) {
          effects.addAll(codeImplementation.effects(instruction, frame, context));
        }
      }
    }
    return effects;
  }

  private static Set<MethodCall> collectCalls(final MethodNode method, final String owner) {
    Set<MethodCall> calls = new LinkedHashSet<>();
    final MethodSignature current =
        MethodSignature.of(ClassNames.toDottedName(owner), method.name, method.desc);
    // The analyzed method itself is recorded first, flagged static from its access bits.
    calls.add(new MethodCall(current, (method.access & Opcodes.ACC_STATIC) != 0));
    for (final AbstractInsnNode instruction : method.instructions) {
      final int opcode = instruction.getOpcode();
      if (opcode >= 0) {
        final Opcode callImplementation = OpcodeRegistry.forOpcode(instruction.getOpcode());
        // Only instructions the registry maps to CallOp.INVOKE are taken, and each is cast to
        // MethodInsnNode, so that entry must cover method-call opcodes only.
        if (callImplementation == CallOp.INVOKE) {
          final MethodInsnNode call = (MethodInsnNode) instruction;
          final MethodSignature target =
              MethodSignature.of(
                  ClassNames.toDottedName(call.owner), call.name, call.desc);
          calls.add(new MethodCall(target, call.getOpcode() == Opcodes.INVOKESTATIC));
        }
      }
    }
    return calls;
  }

  public final boolean hasSummary(MethodSignature signature) {
    return summaries.containsKey(signature);
  }

  /**
   * An unknown signature gives an empty set rather than null.
   */
  public final Set<Effect> getEffects(MethodSignature signature) {
    if (summaries.containsKey(signature)) {
      return summaries.get(signature).effects;
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Returns null both for an unknown signature and for a summary without a return value;
   * hasSummary tells the two apart.
   */
  public final ProvenanceValue getReturnValue(MethodSignature signature) {
    if (summaries.containsKey(signature)) {
      return summaries.get(signature).returnValue;
    } else {
      return null;
    }
  }

  public final com.zalviren.cover.commons.system.Budget getContext() {
    return this.context;
  }
}
