/*
 * Walks a method's bytecode while keeping a symbolic operand stack and local-variable table, where
 * each slot is either null (origin unknown) or a StackEntry naming the field read or method call
 * that produced a reference. Before a GETFIELD, a PUTFIELD or a non-static call whose receiver has
 * a known origin, it inserts a copy of that receiver and a call to the runtime checkNotNull,
 * passing the class being transformed and that origin. Every other instruction is forwarded
 * unchanged and only updates the symbolic state. Frames reset that state, and visitMaxs widens the
 * stack limit to leave room for the inserted code.
 */
package com.zalviren.cover.f.readwrite;

import com.zalviren.cover.instrumentation.BlockMarkers;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class NullCheckVisitor extends MethodVisitor {
  /**
   * Slash-separated internal name, the form INVOKESTATIC needs as its owner.
   */
  private static final String runtimeClassName =
      com.zalviren.cover.agent.readwrite.Runtime.class.getName().replace('.', '/');

  /**
   * Description of an entry on the abstract execution stack, passed to the runtime null check to
   * describe the value under test.
   */
  static final class StackEntry {
    public final String owner;
    public final String name;
    public final @Nullable String
        descriptor; // Null for values produced by field loads

    public StackEntry(String owner, String name, final @Nullable String descriptor) {
      this.owner = owner;
      this.name = name;
      this.descriptor = descriptor;
    }

    @Override
    public final String toString() {
      // For example "a/B.f" for a field entry, or "a/B.get:()La/C;" for a call entry.
      return owner + "." + name + (descriptor == null ? "" : ":" + descriptor);
    }
  }

  /** Descriptor of the class being transformed, used for error reporting. */
  private final Type owner;

  /** Symbolic execution stack frame. */
  private ArrayList<StackEntry> stack = new ArrayList<>();

  /** Symbolic local variable frame. */
  private ArrayList<StackEntry> locals = new ArrayList<>();

  NullCheckVisitor(MethodVisitor mv, Type owner) {
    super(Opcodes.ASM9, mv);
    // Pushed later with LDC, so the runtime receives it as a Class object.
    this.owner = owner;
  }

  /**
   * Inserts an instruction sequence to ensure a reference value on the stack is not null.
   *
   * @param entry Stack entry describing the value under test
   * @param dupAmount Number of stack slots lying above the reference value
   */
  private void emitNullCheck(final @Nullable StackEntry entry, final int dupAmount) {
    // A null entry means the receiver's origin is unknown, so no check is inserted and the
    // bytecode is left as it was.
    if (entry == null) {
      return;
    }

    // The lambda emits through super, so these instructions reach the next visitor without being
    // simulated here. The copy and the four details are all consumed by checkNotNull, so the real
    // stack ends as it began and still matches the symbolic one.
    BlockMarkers.wrapWithBlockMarkers(
        mv,
        () -> {
          // Duplicate the reference value to ensure it is not consumed
          switch (dupAmount) {
            case 0:
              super.visitInsn(Opcodes.DUP);
              break;
            // One slot above the reference: SWAP turns [ref, a] into [a, ref], and DUP_X1 gives
            // [ref, a, ref], so the original layout survives with a copy on top.
            case 1:
              super.visitInsn(Opcodes.SWAP);
              super.visitInsn(Opcodes.DUP_X1);
              break;
            // Two slots above: [ref, a, b] becomes [a, b, ref, a, b], then [a, b, ref], then [ref,
            // a, b, ref]. The two slots may also hold one long or double.
            case 2:
              super.visitInsn(Opcodes.DUP2_X1);
              super.visitInsn(Opcodes.POP2);
              super.visitInsn(Opcodes.DUP_X2);
              break;
            // The callers shown pass at most 2: a PUTFIELD value takes one or two slots, and
            // visitMethodInsn passes a null entry when the arguments take more than two.
            default:
              throw new UnsupportedOperationException(
                  String.format("Cannot implement DUP_X%d", dupAmount));
          }

          // Load the details describing the checked value
          super.visitLdcInsn(owner);
          // The stack now holds the copy and the class; these pushes bring the peak to five extra
          // slots, which matches the +5 in visitMaxs.
          super.visitLdcInsn(entry.owner);
          super.visitLdcInsn(entry.name);
          if (entry.descriptor == null) {
            // Field-load entries carry no descriptor, so null is passed in its place.
            super.visitInsn(Opcodes.ACONST_NULL);
          } else {
            super.visitLdcInsn(entry.descriptor);
          }

          // (ref, checkedClass, owner, name, descriptor) -> void
          super.visitMethodInsn(
              Opcodes.INVOKESTATIC,
              runtimeClassName,
              "checkNotNull",
              "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;"
                  + "Ljava/lang/String;)V",
              false);
        });
  }

  /** Pushes a series of entries with unknown description onto the symbolic stack. */
  private void pushUnknown(int count) {
    // A null element marks a slot with no tracked origin; callers push two for long and double
    // values.
    for (int i = 0; i < count; ++i) {
      stack.add(null);
    }
  }

  /**
   * Pops a series of entries off the symbolic stack. The bounds check lets the analysis recover
   * when the symbolic stack holds fewer entries than expected.
   */
  private void popUnknown(int count) {
    for (int i = 0; i < count; ++i) {
      if (!stack.isEmpty()) {
        stack.remove(stack.size() - 1);
      }
    }
  }

  /** Initiates recomputation of symbolic stack at known frame. */
  @Override
  public void visitFrame(
      int type, int numLocal, Object[] locTypes, int numStack, Object[] stackTypes) {
    // Code at a frame may be reached from several paths, so all tracked origins are dropped. Later
    // pops on the empty stack yield null, and no check is inserted until values are pushed again.
    super.visitFrame(type, numLocal, locTypes, numStack, stackTypes);
    stack.clear();
    locals.clear();
  }

  @Override
  public void visitInsn(int opcode) {
    // The original instruction is forwarded first; none of these opcodes triggers a check, so the
    // simulation can follow.
    super.visitInsn(opcode);
    simulateInsn(opcode, 0, null);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);

    // bipush, sipush, newarray
    simulateInsn(opcode, 0, null);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    super.visitVarInsn(opcode, var);
    // Only ALOAD and ASTORE carry entries through locals; other loads and stores just push unknown
    // slots or mark the slot unknown.
    simulateInsn(opcode, var, null);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, type);

    // new, instanceof, checkcast, anewarray
    simulateInsn(opcode, 0, null);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (opcode == Opcodes.GETFIELD) {
      // (ref) -> value
      final StackEntry entry = popEntry();
      // Only plain object types start with 'L'; array fields ('[') and primitives are pushed as
      // unknown slots.
      if (desc.charAt(0) == 'L') {
        // Track object values produced by field loads
        stack.add(new StackEntry(owner, name, null));
      } else {
        pushResult(desc);
      }
      emitNullCheck(entry, 0);
    } else if (opcode == Opcodes.PUTFIELD) {
      // (ref, value) -> void
      final int sz = stack.size();
      // sz minus the new size is the value's slot count. A long field gives elimSz 2, so the
      // receiver is duplicated from under both slots.
      popDescriptor(desc);
      final int elimSz = sz - stack.size();
      // Invoke on the referenced object followed by the field value
      emitNullCheck(popEntry(), elimSz);
    } else {
      // getstatic, putstatic: Just emulate "correct" push and pop
      // (void) -> value, (value) -> void
      simulateInsn(opcode, 0, desc);
    }

    // Forwarded after the check so the inserted code runs before the access.
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean isInterface) {
    final int sz = stack.size();
    // Only the argument slots are removed; for example "(JLjava/lang/String;)V" removes 3, so
    // argSz is 3 and that receiver gets no check.
    popDescriptor(desc);
    // Slot count of the arguments lying above the receiver.
    final int argSz = sz - stack.size();
    // A constructor call on the result of NEW gets no check either, because NEW pushes an unknown
    // slot.
    if (opcode != Opcodes.INVOKESTATIC) {
      // invoke on value; receivers below more than two argument slots are not checked
      final StackEntry entry = popEntry();
      emitNullCheck(argSz <= 2 ? entry : null, argSz);
    }

    // The return type character follows ')'. For "()La/B;" it is 'L', and the result is tagged
    // with this call's owner, name and descriptor; arrays and primitives go through pushResult as
    // unknown.
    final char r = desc.charAt(desc.indexOf(')') + 1);
    // Track object values produced by method calls
    if (r == 'L') {
      stack.add(new StackEntry(owner, name, desc));
    } else {
      pushResult(desc);
    }
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }

  @Override
  public void visitInvokeDynamicInsn(
      String name, String desc, Handle bsm, Object... bsmArgs) {
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);

    // (args) -> value
    popDescriptor(desc);
    // The result of an invokedynamic gets no origin, so a receiver produced by one is never
    // checked.
    pushResult(desc);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    simulateInsn(opcode, 0, null);
  }

  @Override
  public void visitLdcInsn(Object value) {
    super.visitLdcInsn(value);
    // Every other constant, such as a string or class constant, takes one slot.
    boolean wide = value instanceof Long || value instanceof Double;
    pushUnknown(wide ? 2 : 1);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    super.visitIincInsn(var, increment);

    // iinc
    simulateInsn(Opcodes.IINC, 0, null);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    super.visitTableSwitchInsn(min, max, dflt, labels);

    // tableswitch
    simulateInsn(Opcodes.TABLESWITCH, 0, null);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);

    // lookupswitch
    simulateInsn(Opcodes.LOOKUPSWITCH, 0, null);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    super.visitMultiANewArrayInsn(descriptor, numDimensions);

    // multianewarray
    simulateInsn(Opcodes.MULTIANEWARRAY, numDimensions, null);
  }

  /**
   * Reserves 5 extra stack slots (maximum stack requirement of the inserted checks), forwarding to
   * downstream.
   */
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The 5 covers the duplicated reference plus the four values pushed above it in emitNullCheck.
    super.visitMaxs(maxStack + 5, maxLocals);
  }

  /** Pops an entry off the symbolic operand stack. */
  private StackEntry popEntry() {
    // An empty stack, for example just after a frame, gives null, which callers treat as an
    // unknown origin and so skip the check.
    if (stack.size() == 0) {
      return null;
    }
    StackEntry r = stack.get(stack.size() - 1);
    stack.remove(stack.size() - 1);
    return r;
  }

  /** Pops a series of operands off the symbolic stack according to broad function description. */
  private void popDescriptor(String desc) {
    // A method descriptor pops the sum of its argument sizes, so "(IJ)V" pops 3; the receiver of
    // an instance call is not included. A field descriptor pops its single value.
    char firstChar = desc.charAt(0);
    if (firstChar == '(') {
      int sz = 0;
      for (final Type t : Type.getArgumentTypes(desc)) {
        sz += t.getSize();
      }
      popUnknown(sz);
    } else if (firstChar == 'J' || firstChar == 'D') {
      // Long or double
      popUnknown(2);
    } else {
      popUnknown(1);
    }
  }

  /** Pushes a symbolic stack entry. */
  private void pushEntry(@Nullable StackEntry entry) {
    stack.add(entry);
  }

  /** Pushes a symbolic value generated by given function or field descriptor. */
  private void pushResult(String desc) {
    // For a method descriptor, extract the return part
    final char r = desc.charAt(desc.charAt(0) == '(' ? desc.indexOf(')') + 1 : 0);
    // For "(I)J" the character is 'J' and two slots are pushed; a field "I" pushes one, and "()V"
    // pushes none.
    final boolean isVoid = r == 'V';
    final boolean isWide = r == 'J' || r == 'D';
    pushUnknown(isVoid ? 0 : isWide ? 2 : 1);
  }

  /** Retrieve a value from analysis of local variable slots. */
  private @Nullable StackEntry getLocal(int var) {
    // Slots never written by a simulated store, such as parameters and this, read as unknown, so
    // receivers loaded from them are not checked.
    return var >= locals.size() ? null : locals.get(var);
  }

  /** Store a value into analysis of local variable slots. */
  private void setLocal(int var, @Nullable StackEntry entry) {
    // Grows the table with unknown slots, so a store to slot 5 works even when the table is empty.
    while (locals.size() <= var) {
      locals.add(null);
    }

    locals.set(var, entry);
  }

  /** Simulating instructions - instruction effects are registered with symbolic stack frame */
  private void simulateInsn(int opcode, int operand, @Nullable String desc) {
    // Each case pops and pushes as many slots as the instruction consumes and produces. A tracked
    // reference survives only through ALOAD, ASTORE, the stack shuffles and CHECKCAST; every other
    // result becomes unknown.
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
      case Opcodes.ACONST_NULL:
        pushUnknown(1);
        break;
      case Opcodes.ICONST_M1:
      case Opcodes.ICONST_0:
      case Opcodes.ICONST_1:
      case Opcodes.ICONST_2:
      case Opcodes.ICONST_3:
      case Opcodes.ICONST_4:
      case Opcodes.ICONST_5:
        pushUnknown(1);
        break;
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
        pushUnknown(2);
        break;
      case Opcodes.FCONST_0:
      case Opcodes.FCONST_1:
      case Opcodes.FCONST_2:
        pushUnknown(1);
        break;
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        pushUnknown(2);
        break;
      case Opcodes.BIPUSH:
      case Opcodes.SIPUSH:
        pushUnknown(1);
        break;

      case Opcodes.ILOAD:
      case Opcodes.FLOAD:
        pushUnknown(1);
        break;
      case Opcodes.ALOAD:
        pushEntry(getLocal(operand));
        break;
      case Opcodes.LLOAD:
      case Opcodes.DLOAD:
        pushUnknown(2);
        break;
      case Opcodes.IALOAD:
      case Opcodes.FALOAD:
      case Opcodes.BALOAD:
      case Opcodes.CALOAD:
      case Opcodes.SALOAD:
        popUnknown(2);
        pushUnknown(1);
        break;
      case Opcodes.LALOAD:
      case Opcodes.DALOAD:
      case Opcodes.L2D:
      case Opcodes.D2L:
        popUnknown(2);
        pushUnknown(2);
        break;
      case Opcodes.AALOAD:
        {
          // Array elements get no origin, so a receiver loaded from an array is never checked.
          popUnknown(2);
          pushUnknown(1);
        }
        break;

      case Opcodes.ISTORE:
      case Opcodes.FSTORE:
        popUnknown(1);
        setLocal(operand, null);
        break;
      case Opcodes.ASTORE:
        // The tracked entry moves into the local, so in x = foo(); x.bar() the receiver of bar is
        // checked as coming from foo.
        setLocal(operand, popEntry());
        break;
      case Opcodes.LSTORE:
      case Opcodes.DSTORE:
        popUnknown(2);
        setLocal(operand, null);
        // Both slots of a wide local are cleared, so a reference entry left in the second slot
        // cannot be loaded again.
        setLocal(operand + 1, null);
        break;
      case Opcodes.IASTORE:
      case Opcodes.FASTORE:
      case Opcodes.BASTORE:
      case Opcodes.CASTORE:
      case Opcodes.SASTORE:
      case Opcodes.AASTORE:
        // Array stores pop the array, the index and the value; a long or double value adds one
        // more slot, giving the 4 below.
        popUnknown(3);
        break;
      case Opcodes.LASTORE:
      case Opcodes.DASTORE:
        popUnknown(4);
        break;

      case Opcodes.POP:
        popUnknown(1);
        break;
      case Opcodes.POP2:
        popUnknown(2);
        break;
      case Opcodes.DUP:
        {
          // The shuffles move entries as they are, so a duplicated or swapped reference keeps its
          // origin. Wide values move as two slots, matching the DUP2 forms.
          StackEntry one = popEntry();
          pushEntry(one);
          pushEntry(one);
        }
        break;
      case Opcodes.DUP_X1:
        {
          StackEntry one = popEntry();
          StackEntry two = popEntry();
          pushEntry(one);
          pushEntry(two);
          pushEntry(one);
        }
        break;
      case Opcodes.DUP_X2:
        {
          StackEntry one = popEntry();
          StackEntry two = popEntry();
          StackEntry three = popEntry();
          pushEntry(one);
          pushEntry(three);
          pushEntry(two);
          pushEntry(one);
        }
        break;
      case Opcodes.DUP2:
        {
          StackEntry one = popEntry();
          StackEntry two = popEntry();
          pushEntry(two);
          pushEntry(one);
          pushEntry(two);
          pushEntry(one);
        }
        break;
      case Opcodes.DUP2_X1:
        {
          StackEntry one = popEntry();
          StackEntry two = popEntry();
          StackEntry three = popEntry();
          pushEntry(two);
          pushEntry(one);
          pushEntry(three);
          pushEntry(two);
          pushEntry(one);
        }
        break;
      case Opcodes.DUP2_X2:
        {
          StackEntry one = popEntry();
          StackEntry two = popEntry();
          StackEntry three = popEntry();
          StackEntry four = popEntry();
          pushEntry(two);
          pushEntry(one);
          pushEntry(four);
          pushEntry(three);
          pushEntry(two);
          pushEntry(one);
        }
        break;
      case Opcodes.SWAP:
        {
          StackEntry one = popEntry();
          StackEntry two = popEntry();
          pushEntry(one);
          pushEntry(two);
        }
        break;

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
        // Each comparison pops two one-slot operands, while LRETURN and DRETURN pop one two-slot
        // value.
        popUnknown(2);
        break;
      case Opcodes.IFNULL:
      case Opcodes.IFNONNULL:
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
        popUnknown(1);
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
        popUnknown(2);
        pushUnknown(1);
        break;
      case Opcodes.LADD:
      case Opcodes.LSUB:
      case Opcodes.LMUL:
      case Opcodes.LDIV:
      case Opcodes.LREM:
      case Opcodes.LAND:
      case Opcodes.LOR:
      case Opcodes.LXOR:
        popUnknown(4);
        pushUnknown(2);
        break;
      case Opcodes.FADD:
      case Opcodes.FSUB:
      case Opcodes.FMUL:
      case Opcodes.FDIV:
      case Opcodes.FREM:
      case Opcodes.L2F:
      case Opcodes.D2F:
        popUnknown(2);
        pushUnknown(1);
        break;
      case Opcodes.DADD:
      case Opcodes.DSUB:
      case Opcodes.DMUL:
      case Opcodes.DDIV:
      case Opcodes.DREM:
        popUnknown(4);
        pushUnknown(2);
        break;
      case Opcodes.LSHL:
      case Opcodes.LSHR:
      case Opcodes.LUSHR:
        // The long value takes two slots and the int shift count one.
        popUnknown(3);
        pushUnknown(2);
        break;

      case Opcodes.IINC:
        break;

      case Opcodes.I2L:
      case Opcodes.F2L:
        popUnknown(1);
        pushUnknown(2);
        break;
      case Opcodes.I2F:
        popUnknown(1);
        pushUnknown(1);
        break;
      case Opcodes.I2D:
      case Opcodes.F2D:
        popUnknown(1);
        pushUnknown(2);
        break;
      case Opcodes.F2I:
      case Opcodes.ARRAYLENGTH:
      case Opcodes.INSTANCEOF:
        popUnknown(1);
        pushUnknown(1);
        break;
      case Opcodes.LCMP:
      case Opcodes.DCMPL:
      case Opcodes.DCMPG:
        popUnknown(4);
        pushUnknown(1);
        break;

      case Opcodes.JSR:
      case Opcodes.RET:
        break;

      case Opcodes.GETSTATIC:
        {
          // (void) -> value
          assert desc != null : "Expected non-null descriptor";
          // For a field descriptor pushResult reads the first character, so a long or double
          // static pushes two slots.
          pushResult(desc);
        }
        break;

      case Opcodes.PUTSTATIC:
        {
          // (value) -> void
          assert desc != null : "Expected non-null descriptor";
          popDescriptor(desc);
        }
        break;

      case Opcodes.NEW:
        // (void) -> ref
        pushUnknown(1);
        break;

      case Opcodes.NEWARRAY:
        popUnknown(1);
        pushUnknown(1);
        break;

      case Opcodes.ANEWARRAY:
        // (count) -> arrayref
        popEntry();
        pushUnknown(1);
        break;

      case Opcodes.CHECKCAST:
        // The entry is left in place, so a cast reference keeps its origin and can still be
        // checked.
        break;

      case Opcodes.MULTIANEWARRAY:
        // One count is popped per dimension, as given by numDimensions.
        popUnknown(operand);
        pushUnknown(1);
        break;

      default:
        // An opcode not listed here throws, and the exception propagates out of the visit call
        // that forwarded it.
        throw new RuntimeException("Unhandled opcode");
    }
  }
}
