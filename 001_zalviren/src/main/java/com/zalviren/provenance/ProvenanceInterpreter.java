/*
 * Supplies the abstract values for ASM's data-flow Analyzer, where each value is a ProvenanceValue
 * recording where it came from: a parameter position, an exception handler, or NoValue for unknown
 * origin. The Analyzer calls these hooks per instruction, and most of them delegate to
 * OpcodeRegistry's implementation for the opcode, cast to the kind that hook expects. Every hook
 * except newEmptyValue, newReturnTypeValue and returnOperation consumes from the shared Budget,
 * bounding the fixpoint's work. One instance serves one method: the constructor builds its
 * slot-to-parameter map, and unaryOperation accumulates the returned value, which getReturnValue
 * then exposes.
 */
package com.zalviren.provenance;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.opcodes.CallOp;
import com.zalviren.symbolic.opcodes.Operation;
import com.zalviren.symbolic.opcodes.OpcodeRegistry;
import com.zalviren.symbolic.opcodes.PushOpcodes;
import com.zalviren.symbolic.opcodes.StoreOpcodes;
import com.zalviren.symbolic.opcodes.EffectfulOpcode;
import com.zalviren.symbolic.opcodes.MiscOpcodes;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.symbolic.constraints.provenance.ParamProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.HandlerProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TryCatchBlockNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.lang.invoke.LambdaMetafactory;
import java.util.List;

import javax.annotation.Nullable;

public class ProvenanceInterpreter extends Interpreter {
  static {
    LogSupport.getLogger(ProvenanceInterpreter.class);
  }

  public static final String LAMBDA_METAFACTORY_NAME =
      ClassNames.getInternalName(LambdaMetafactory.class);
  public static final Type OBJECT_TYPE = Type.getType("Ljava/lang/Object;");

  /**
   * Indexed by local slot and holding the parameter position, with this as position 0 for instance
   * methods; slots holding no parameter stay 0.
   */
  private int[] localSlots;

  private final Budget context;

  /**
   * Join of every value the method returns; it stays null if no value-returning instruction is
   * analyzed.
   */
  @Nullable private ProvenanceValue returnValue = null;

  public ProvenanceInterpreter(final MethodNode method, final Budget context) {
    super(Opcodes.ASM9);
    this.context = context;

    Type[] argumentTypes = Type.getMethodType(method.desc).getArgumentTypes();
    final boolean isInstance = (method.access & Opcodes.ACC_STATIC) == 0;
    int index = 0, lvar = 0;
    localSlots = new int[method.maxLocals];
    // With no locals there is nothing to map.
    if (method.maxLocals == 0) {
      return;
    }
    // Maps the local variable slot of each parameter to the parameter's position.
    if (isInstance) {
      localSlots[lvar++] = index++;
    }
    // Each argument takes the next position but advances the slot by its size. For an instance
    // (JI)V method, this gets 0 at slot 0, the long gets 1 at slot 1, the int gets 2 at slot 3,
    // and slot 2 stays 0.
    for (final Type type : argumentTypes) {
      localSlots[lvar] = index++;
      lvar += type.getSize();
    }
  }

  /**
   * Each join costs one budget unit. null acts as identity, so the initial null returnValue adopts
   * the other side, and equal values return a unchanged so a join that adds nothing leaves the
   * frame as it was.
   */
  private ProvenanceValue mergeValues(final ProvenanceValue a, final ProvenanceValue b) {
    context.consume();
    if (a == null) {
      return b;
    } else if (b == null || a.equals(b)) {
      return a;
    } else {
      return a.merge(b);
    }
  }

  @Nullable
  public final ProvenanceValue getReturnValue() {
    return returnValue;
  }

  /**
   * Loads, stores, DUP and SWAP move a value without changing it, so its provenance passes through
   * as is.
   */
  @Override
  public Value copyOperation(
      final AbstractInsnNode instruction, final Value value) {
    final ProvenanceValue provenanceValue = (ProvenanceValue) value;
    context.consume();
    return provenanceValue;
  }

  @Override
  public Value merge(final Value value1, final Value value2) {
    return mergeValues((ProvenanceValue) value1, (ProvenanceValue) value2);
  }

  /**
   * ASM routes method calls, invokedynamic and MULTIANEWARRAY here. The registry entry must be a
   * CallOp or the cast fails, and that CallOp computes the result from the argument values.
   */
  @Override
  public Value naryOperation(
      final AbstractInsnNode instruction, final List values) {
    context.consume();
    final CallOp implementation = (CallOp) OpcodeRegistry.forOpcode(instruction.getOpcode());
    return implementation.provenances(instruction, values, context);
  }

  /**
   * Unused locals and the second slot of long and double values share the single EMPTY value.
   */
  @Override
  public Value newEmptyValue(final int local) {
    return ProvenanceValue.EMPTY;
  }

  /**
   * A caught exception is attributed to the handler label it enters, keeping values from different
   * handlers apart.
   */
  @Override
  public Value newExceptionValue(
      TryCatchBlockNode tryCatchBlock,
      Frame handlerFrame,
      Type exceptionType) {
    context.consume();
    return new ProvenanceValue(
        exceptionType, new Provenance[] {new HandlerProvenance(tryCatchBlock.handler)});
  }

  /**
   * Instructions with no operand, such as constants, GETSTATIC and NEW, land here; their registry
   * entry must be a PushOpcodes.
   */
  @Override
  public Value newOperation(final AbstractInsnNode instruction) {
    final PushOpcodes implementation =
        (PushOpcodes) OpcodeRegistry.forOpcode(instruction.getOpcode());
    context.consume();
    return implementation.provenances(instruction);
  }

  /**
   * Uses the parameter position, not the slot: in a static (JI)V method the int in slot 2 gets
   * ParamProvenance(1).
   */
  @Override
  public Value newParameterValue(
      final boolean isInstanceMethod, final int local, final Type type) {
    context.consume();
    return new ProvenanceValue(
        type, new Provenance[] {new ParamProvenance(localSlots[local])});
  }

  @Override
  public Value newReturnTypeValue(final Type type) {
    // This returns {@code null} from analysis
    return null;
  }

  @Override
  public Value newValue(final Type type) {
    context.consume();
    // The type is not recorded; every value of unknown origin carries NoValue.INSTANCE.
    return new ProvenanceValue(true,
        new Provenance[] {NoValue.INSTANCE});
  }

  /**
   * Returned values are already captured in unaryOperation, which ASM calls for the same return
   * instruction just before this one.
   */
  @Override
  public void returnOperation(
      final AbstractInsnNode insn, final Value value, final Value expected) {}

  /**
   * Array loads, arithmetic, comparisons, two-operand jumps and PUTFIELD arrive here; the registry
   * entry must be an Operation.
   */
  @Override
  public Value binaryOperation(
      final AbstractInsnNode instruction,
      final Value value1,
      final Value value2) {
    ProvenanceValue a = (ProvenanceValue) value1;
    ProvenanceValue b = (ProvenanceValue) value2;
    context.consume();
    final Operation implementation =
        (Operation) OpcodeRegistry.forOpcode(instruction.getOpcode());
    return implementation.provenances(instruction, a, b, context);
  }

  /**
   * Only array stores take three operands; their registry entry must be a StoreOpcodes.
   */
  @Override
  public Value ternaryOperation(
      final AbstractInsnNode instruction,
      final Value value1,
      final Value value2,
      final Value value3) {
    final ProvenanceValue a = (ProvenanceValue) value1;
    final ProvenanceValue b = (ProvenanceValue) value2;
    final ProvenanceValue c = (ProvenanceValue) value3;
    context.consume();
    final StoreOpcodes implementation =
        (StoreOpcodes) OpcodeRegistry.forOpcode(instruction.getOpcode());
    return implementation.provenances(instruction, a, b, c, context);
  }

  @Override
  public Value unaryOperation(
      final AbstractInsnNode instruction, final Value value) {
    final ProvenanceValue a = (ProvenanceValue) value;
    context.consume();
    // One-operand instructions such as value returns, field reads, casts and ATHROW arrive here;
    // each registry entry must be an EffectfulOpcode.
    final EffectfulOpcode implementation =
        (EffectfulOpcode) OpcodeRegistry.forOpcode(instruction.getOpcode());
    // Merging at every return instruction leaves a method with several returns holding the join of
    // all of them.
    if (implementation == MiscOpcodes.RETURN) {
      returnValue = mergeValues(returnValue, a);
    }
    return implementation.provenances(instruction, a, context);
  }
}
