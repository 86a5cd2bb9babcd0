/*
 * Inserts runtime null checks before dereferences of references that came from an instance field
 * read or a method result, naming that source. As each original instruction passes through, its
 * effect is replayed on a simulated operand stack and local array. Each entry there holds a
 * Provenance, or null for primitives, constants, new objects and untracked references. Before a
 * GETFIELD, PUTFIELD or non-static invoke is forwarded, the receiver's provenance is looked up
 * and, if known, code passing a copy of the receiver to Runtime.checkNotNull is emitted.
 * Simulation restarts empty at every stack map frame, so provenance is followed only between
 * consecutive frames.
 */
package com.zalviren.cover.instrumentation.readwrite;

import com.zalviren.cover.instrumentation.common.InstrumentationLabel;

import java.util.ArrayList;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class NullReferenceTracker extends MethodVisitor {
  /**
   * Records where a reference came from: owner internal name, member name and, for method results,
   * the method descriptor; a null desc marks a field read.
   */
  private static class Provenance {
    public String owner;
    public String member;
    public String desc;

    public boolean isField() {
      if (desc == null) {
        return true;
      }
      return false;
    }

    public Provenance(String owner, String member, String desc) {

      this.owner = owner;
      this.member = member;
      this.desc = desc;
    }

    public static Provenance field(String owner, String member) {
      return new Provenance(owner, member, null);
    }

    public static Provenance methodReturn(String owner, String member, String desc) {
      return new Provenance(owner, member, desc);
    }

    /**
     * Gives owner.member for a field, or owner.member:desc for a method result.
     */
    @Override
    public String toString() {
      return owner + "." + member + (desc == null ? "" : ":" + desc);
    }
  }

  /**
   * Simulated operand stack with the top at the end. Every JVM slot has its own entry, so a long
   * or double takes two, and null marks a slot of unknown origin.
   */
  public ArrayList<Provenance> stack = new ArrayList<>();
  /**
   * Simulated local variables indexed by slot number; a missing or null entry means unknown.
   */
  public ArrayList<Provenance> locals = new ArrayList<>();

  /**
   * Type of the instrumented class, loaded as a Class constant so the runtime check knows where
   * the dereference happened.
   */
  private Type classType;

  NullReferenceTracker(MethodVisitor mv, Type classType) {
    super(Opcodes.ASM7, mv);

    this.classType = classType;
  }

  /**
   * Internal name of the runtime class whose static checkNotNull receives the value, the current
   * class, owner, member and descriptor, with null as the descriptor for fields.
   */
  private static final String RUNTIME_CLASS = com.zalviren.cover.agent.readwrite.Runtime.class.getName()
      .replace('.', '/');
  private static final String CHECK_NAME = "checkNotNull";
  private static final String CHECK_DESC = "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

  // Pushes the instrumented class as a class constant
  private void pushCurrentClassIdentifier() {
    super.visitLdcInsn(classType);
  }

  /**
   * Emits code that copies the value lying depth slots below the top and passes it with the
   * current class, owner, member and descriptor to checkNotNull. The copy plus four constants are
   * the five slots visitMaxs reserves, and the static call consumes all five, leaving the real
   * stack unchanged. Instructions go through super so this added code is not replayed on the
   * simulated stack.
   */
  private void requireNonNull(Provenance provenance, int depth) {
    // Unknown provenance means no check is emitted.
    if (provenance == null) {
      return;
    }

    InstrumentationLabel.createInstrumentationBlock(mv, () -> {
      visitDupFromDepth(depth);
      pushCurrentClassIdentifier(); // Current class
      super.visitLdcInsn(provenance.owner);
      super.visitLdcInsn(provenance.member);
      if (provenance.desc == null) {
        super.visitInsn(Opcodes.ACONST_NULL);
      } else {
        super.visitLdcInsn(provenance.desc);
      }
      super.visitMethodInsn(Opcodes.INVOKESTATIC, RUNTIME_CLASS, CHECK_NAME, CHECK_DESC, false);
    });
  }

  /**
   * Forgets all tracked stack and local provenance.
   */
  private void reset() {
    stack.clear();
    locals.clear();
  }

  // All non-reference items on the stack are pushed as nulls to keep the stack size
  private void pushOthers(int count) {
    for (int k = 0; k < count; k++) {
      stack.add(null);
    }
  }

  /**
   * Drops up to count entries and ignores underflow, since after a frame reset the simulated stack
   * can be shorter than the real one.
   */
  private void pop(int count) {
    for (int k = 0; k < count; k++) {
      if (!stack.isEmpty()) {
        stack.remove(stack.size() - 1);
      }
    }
  }

  /**
   * A frame marks a point that other code can jump to, where incoming values may have other
   * sources, so tracking restarts empty.
   */
  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    super.visitFrame(type, numLocal, local, numStack, stack);
    reset();
  }

  /**
   * Plain instructions get no check, so they are forwarded first and then replayed.
   */
  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);
    execute(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);
    execute(opcode);
  }

  /**
   * The slot index lets ALOAD push the provenance stored there and ASTORE record it.
   */
  @Override
  public void visitVarInsn(int opcode, int varIndex) {
    super.visitVarInsn(opcode, varIndex);
    execute(opcode, varIndex, null);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, type);
    execute(opcode);
  }

  /**
   * Pushes a copy of the value depth slots below the top and keeps the values under it in order.
   * For depth 1, r a becomes a r after SWAP and r a r after DUP_X1. For depth 2, r a b becomes a b
   * r a b after DUP2_X1, then a b r after POP2, then r a b r after DUP_X2.
   */
  private void visitDupFromDepth(int depth) {
    switch (depth) {
      case 0:
        super.visitInsn(Opcodes.DUP);
        break;
      case 1:
        super.visitInsn(Opcodes.SWAP);
        super.visitInsn(Opcodes.DUP_X1);
        break;
      case 2:
        super.visitInsn(Opcodes.DUP2_X1);
        super.visitInsn(Opcodes.POP2);
        super.visitInsn(Opcodes.DUP_X2);
        break;
      // Callers keep depth at 2 or below, because a PUTFIELD value takes at most two slots and
      // method receivers deeper than two are passed as null.
      default:
        throw new UnsupportedOperationException(String.format("Cannot implement DUP_X%d", depth));
    }
  }

  /**
   * Checks are emitted before the field instruction is forwarded, so depth is measured on the real
   * stack as it stands before that instruction, while the simulation has already applied the
   * effect.
   */
  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    // The real stack ends in the receiver, so it is checked at depth 0.
    if (opcode == Opcodes.GETFIELD) {
      Provenance provenance = pop();
      // Only object types are tracked; arrays ('[') and primitives become placeholders via
      // pushDesc.
      if (descriptor.charAt(0) == 'L') { // Reference
        stack.add(Provenance.field(owner, name));
      } else {
        pushDesc(descriptor);
      }
      requireNonNull(provenance, 0);
    } else if (opcode == Opcodes.PUTFIELD) {
      // The real stack is receiver then value; the value's one or two slots give the receiver's
      // depth, for example 2 when writing a long field.
      int size = stack.size();
      pop(descriptor);
      int pops = size - stack.size();
      requireNonNull(pop(), pops);
    } else {
      // GETSTATIC and PUTSTATIC have no receiver; a static field's value is pushed as a
      // placeholder, not as a field provenance.
      execute(opcode, 0, descriptor);
    }

    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
      boolean isInterface) {
    // For invokevirtual m(I)V one argument slot lies above the receiver, giving depth 1; m(IJ)V
    // gives three, so no check is emitted.
    int size = stack.size();
    pop(descriptor);
    // Slots of the arguments lying above the receiver.
    int pops = size - stack.size();
    if (opcode != Opcodes.INVOKESTATIC) {
      // Receivers below more than two argument slots are not checked.
      Provenance receiver = pop();
      requireNonNull(pops <= 2 ? receiver : null, pops);
    }

    char returnKind;
    // The return type is the character after ')'. 'L' results are tracked by owner, name and
    // descriptor, arrays and primitives become placeholders, and void pushes nothing.
    returnKind = descriptor.charAt(descriptor.indexOf(')') + 1);
    if (returnKind == 'L') {
      stack.add(Provenance.methodReturn(owner, name, descriptor));
    } else {
      pushDesc(descriptor);
    }
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
      Object... bootstrapMethodArguments) {
    // There is no receiver to check; the arguments are dropped and the result, even an object,
    // becomes a placeholder.
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);

    pop(descriptor);
    pushDesc(descriptor);
  }

  @Override
  public void visitJumpInsn(int opcode, Label targetLabel) {
    super.visitJumpInsn(opcode, targetLabel);
    execute(opcode);
  }

  @Override
  public void visitLdcInsn(Object value) {
    // Constants are never tracked; longs and doubles push two entries to match their two slots.
    super.visitLdcInsn(value);
    pushOthers(value instanceof Long || value instanceof Double ? 2 : 1);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    // IINC changes a local int in place and leaves the stack alone.
    super.visitIincInsn(var, increment);
    execute(Opcodes.IINC);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    super.visitTableSwitchInsn(min, max, dflt, labels);
    execute(Opcodes.TABLESWITCH);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);
    execute(Opcodes.LOOKUPSWITCH);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
    // The dimension count is how many int sizes are popped before the new array is pushed, for
    // example three for new int[a][b][c].
    execute(Opcodes.MULTIANEWARRAY, numDimensions, null);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Five extra slots cover the receiver copy, the class constant and the three strings held at
    // once before checkNotNull; the added code uses no locals.
    super.visitMaxs(maxStack + 5, maxLocals);
  }

  /**
   * Returns the top provenance, or null when the simulated stack is empty.
   */
  private Provenance pop() {
    if (stack.size() == 0) {
      return null;
    }
    Provenance result = stack.get(stack.size() - 1);
    stack.remove(stack.size() - 1);
    return result;
  }

  // Pops the arguments of a method descriptor, or a single value of a field descriptor.
  private void pop(String descriptor) {
    char firstChar = descriptor.charAt(0);

    if (firstChar == '(') {
      int count = 0;
      // For (JLjava/lang/String;)V the sizes are 2 and 1, so three entries are dropped.
      Type[] args = Type.getArgumentTypes(descriptor);

      for (int k = 0; k < args.length; k++) {
        count += args[k].getSize();
      }
      pop(count);
    } else if (firstChar == 'J' || firstChar == 'D') {
      pop(2);
    } else {
      pop(1);
    }
  }

  private void push(Provenance p) {
    stack.add(p);
  }

  // Pushes placeholders for a field type or a method return type.
  // bools count as Int.
  private void pushDesc(String desc) {
    char firstChar = desc.charAt(0);
    // A method descriptor's return type starts after ')'; a field descriptor is itself the type.
    int returnIndex = firstChar == '(' ? desc.indexOf(')') + 1 : 0;

    switch (desc.charAt(returnIndex)) {
      case 'D':
      case 'J':
        pushOthers(2);
        break;
      case 'V':
        break;
      default:
        pushOthers(1);
        break;
    }
  }

  /**
   * Slots not stored since the last reset read as unknown.
   */
  private Provenance get(int index) {
    return index >= locals.size() ? null : locals.get(index);
  }

  /**
   * Pads the list with nulls so any slot index can be written.
   */
  private void set(int index, Provenance value) {
    while (locals.size() <= index) {
      locals.add(null);
    }
    locals.set(index, value);
  }

  private void execute(int opcode) {
    execute(opcode, 0, null);
  }

  /**
   * Replays one opcode on the simulated stack and locals. varIndex is the local slot for loads and
   * stores or the dimension count for MULTIANEWARRAY, and typeDesc is the field descriptor for
   * static field instructions. Opcodes outside this switch throw RuntimeException.
   */
  private void execute(int opcode, int varIndex, String typeDesc) {
    switch (opcode) {
      case Opcodes.NOP:
      case Opcodes.INEG:
      case Opcodes.LNEG:
      case Opcodes.FNEG:
      case Opcodes.DNEG:
      case Opcodes.I2B:
      case Opcodes.I2C:
      case Opcodes.I2S:
      case Opcodes.GOTO:
      case Opcodes.RETURN:
        break;
      // A null constant has no source member, so it is a placeholder.
      case Opcodes.ACONST_NULL:
        pushOthers(1);
        break;
      case Opcodes.ICONST_M1:
      case Opcodes.ICONST_0:
      case Opcodes.ICONST_1:
      case Opcodes.ICONST_2:
      case Opcodes.ICONST_3:
      case Opcodes.ICONST_4:
      case Opcodes.ICONST_5:
      case Opcodes.BIPUSH:
      case Opcodes.SIPUSH:
        pushOthers(1);
        break;
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
        pushOthers(2);
        break;
      case Opcodes.FCONST_0:
      case Opcodes.FCONST_1:
      case Opcodes.FCONST_2:
        pushOthers(1);
        break;
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        pushOthers(2);
        break;
      case Opcodes.ILOAD:
      case Opcodes.FLOAD:
        pushOthers(1);
        break;
      case Opcodes.LLOAD:
      case Opcodes.DLOAD:
        pushOthers(2);
        break;
      // The one place where a provenance moves from a local back onto the stack.
      case Opcodes.ALOAD:
        push(get(varIndex));
        break;
      case Opcodes.IALOAD:
      case Opcodes.BALOAD:
      case Opcodes.CALOAD:
      case Opcodes.SALOAD:
        pop(2);
        pushOthers(1);
        break;
      case Opcodes.LALOAD:
      case Opcodes.DALOAD:
      case Opcodes.L2D:
      case Opcodes.D2L:
        pop(2);
        pushOthers(2);
        break;
      case Opcodes.FALOAD:
        pop(2);
        pushOthers(1);
        break;
      // Array elements are not tracked, so the loaded reference is a placeholder.
      case Opcodes.AALOAD:
        pop(2);
        pushOthers(1);
        break;
      case Opcodes.ISTORE:
      case Opcodes.FSTORE:
        pop(1);
        set(varIndex, null);
        break;
      // Long and double locals span two slots; both are cleared so neither keeps an older
      // reference's provenance.
      case Opcodes.LSTORE:
      case Opcodes.DSTORE:
        pop(2);
        set(varIndex, null);
        set(varIndex + 1, null);
        break;
      // Storing a reference moves its provenance into the local slot, so a later ALOAD restores
      // it.
      case Opcodes.ASTORE:
        set(varIndex, pop());
        break;
      case Opcodes.IASTORE:
      case Opcodes.FASTORE:
      case Opcodes.AASTORE:
      case Opcodes.BASTORE:
      case Opcodes.CASTORE:
      case Opcodes.SASTORE:
        pop(3);
        break;
      case Opcodes.LASTORE:
      case Opcodes.DASTORE:
        pop(4);
        break;
      case Opcodes.POP:
      case Opcodes.IFEQ:
      case Opcodes.IFNE:
      case Opcodes.IFLT:
      case Opcodes.IFGE:
      case Opcodes.IFGT:
      case Opcodes.IFLE:
      case Opcodes.TABLESWITCH:
      case Opcodes.LOOKUPSWITCH:
      case Opcodes.IRETURN:
      case Opcodes.FRETURN:
      case Opcodes.ARETURN:
      case Opcodes.ATHROW:
      case Opcodes.MONITORENTER:
      case Opcodes.MONITOREXIT:
      case Opcodes.IFNULL:
      case Opcodes.IFNONNULL:
        pop(1);
        break;
      // Removing two entries covers either two single-slot values or one long or double, because
      // those are stored as two entries.
      case Opcodes.POP2:
      case Opcodes.IF_ICMPEQ:
      case Opcodes.IF_ICMPNE:
      case Opcodes.IF_ICMPLT:
      case Opcodes.IF_ICMPGE:
      case Opcodes.IF_ICMPGT:
      case Opcodes.IF_ICMPLE:
      case Opcodes.IF_ACMPEQ:
      case Opcodes.IF_ACMPNE:
      case Opcodes.LRETURN:
      case Opcodes.DRETURN:
        pop(2);
        break;
      // Duplication copies the provenance, so each copy can be checked when it is later
      // dereferenced.
      case Opcodes.DUP:
        Provenance v1 = pop();
        push(v1);
        push(v1);
        break;
      case Opcodes.DUP_X1:
        v1 = pop();
        Provenance v2 = pop();
        /* 
           ..., v2, v1
           ..., v1, v2, v1
        */
        push(v1);
        push(v2);
        push(v1);
        break;
      case Opcodes.DUP_X2:
        /* 
           ..., v3, v2, v1
           ..., v1, v3, v2, v1
        */
        v1 = pop();
        v2 = pop();
        Provenance v3 = pop();
        push(v1);
        push(v3);
        push(v2);
        push(v1);
        break;
      case Opcodes.DUP2:
        /*
           ..., v2, v1
           ..., v2, v1, v2, v1
        */
        v1 = pop();
        v2 = pop();
        push(v2);
        push(v1);
        push(v2);
        push(v1);
        break;
      case Opcodes.DUP2_X1:
        /*
          ..., v3, v2, v1
          ..., v2, v1, v3, v2, v1
        */
        v1 = pop();
        v2 = pop();
        v3 = pop();
        push(v2);
        push(v1);
        push(v3);
        push(v2);
        push(v1);
        break;
      case Opcodes.DUP2_X2:
        /*
          ..., v4, v3, v2, v1
          ..., v2, v1, v4, v3, v2, v1
        */
      {
        v1 = pop();
        v2 = pop();
        v3 = pop();
        Provenance v4 = pop();
        push(v2);
        push(v1);
        push(v4);
        push(v3);
        push(v2);
        push(v1);
      }
        break;
      case Opcodes.SWAP:
        v1 = pop();
        v2 = pop();
        push(v1);
        push(v2);
        break;
      case Opcodes.IADD:
      case Opcodes.ISUB:
      case Opcodes.IMUL:
      case Opcodes.IDIV:
      case Opcodes.IREM:
      case Opcodes.ISHL:
      case Opcodes.ISHR:
      case Opcodes.IUSHR:
      case Opcodes.IAND:
      case Opcodes.IOR:
      case Opcodes.IXOR:
      case Opcodes.L2I:
      case Opcodes.D2I:
      case Opcodes.FCMPL:
      case Opcodes.FCMPG:
        pop(2);
        pushOthers(1);
        break;
      case Opcodes.LADD:
      case Opcodes.LSUB:
      case Opcodes.LMUL:
      case Opcodes.LDIV:
      case Opcodes.LREM:
      case Opcodes.LAND:
      case Opcodes.LOR:
      case Opcodes.LXOR:
        pop(4);
        pushOthers(2);
        break;
      case Opcodes.FADD:
      case Opcodes.FSUB:
      case Opcodes.FMUL:
      case Opcodes.FDIV:
      case Opcodes.FREM:
      case Opcodes.L2F:
      case Opcodes.D2F:
        pop(2);
        pushOthers(1);
        break;
      case Opcodes.DADD:
      case Opcodes.DSUB:
      case Opcodes.DMUL:
      case Opcodes.DDIV:
      case Opcodes.DREM:
        pop(4);
        pushOthers(2);
        break;
      // Long shifts pop a two-slot long plus a one-slot int shift count.
      case Opcodes.LSHL:
      case Opcodes.LSHR:
      case Opcodes.LUSHR:
        pop(3);
        pushOthers(2);
        break;
      case Opcodes.IINC:
        break;
      case Opcodes.I2L:
      case Opcodes.F2L:
        pop(1);
        pushOthers(2);
        break;
      case Opcodes.I2F:
        pop(1);
        pushOthers(1);
        break;
      case Opcodes.I2D:
      case Opcodes.F2D:
        pop(1);
        pushOthers(2);
        break;
      case Opcodes.F2I:
      case Opcodes.ARRAYLENGTH:
      case Opcodes.INSTANCEOF:
        pop(1);
        pushOthers(1);
        break;
      // These pop two two-slot values, four entries in all, and push one int.
      case Opcodes.LCMP:
      case Opcodes.DCMPL:
      case Opcodes.DCMPG:
        pop(4);
        pushOthers(1);
        break;
      case Opcodes.JSR:
      case Opcodes.RET:
        break;
      case Opcodes.GETSTATIC:
        pushDesc(typeDesc);
        break;
      case Opcodes.PUTSTATIC:
        pop(typeDesc);
        break;
      // New objects are placeholders, so constructor calls on them find no provenance to check.
      case Opcodes.NEW:
        pushOthers(1);
        break;
      case Opcodes.NEWARRAY:
        pop(1);
        pushOthers(1);
        break;
      // Pops the int length and pushes the new array as a placeholder.
      case Opcodes.ANEWARRAY:
        pop();
        pushOthers(1);
        break;
      // CHECKCAST leaves the reference in place, so its provenance survives the cast.
      case Opcodes.CHECKCAST:
        break;
      case Opcodes.MULTIANEWARRAY: {
        pop(varIndex);
        pushOthers(1);
      }
      break;
      default:
        throw new RuntimeException("Unhandled opcode");
    }
  }
}
