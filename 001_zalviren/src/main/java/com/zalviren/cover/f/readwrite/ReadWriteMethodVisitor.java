/*
 * Rewrites one method's bytecode so that copies of interesting operands are handed to static
 * recorder methods before the original instruction runs. Recorded operands are constant pushes,
 * comparison and branch operands, switch keys, type checks, field reads and writes, and array
 * element accesses. Each hook either pushes a second copy of a constant or duplicates operands
 * with the dupUnder and dup2Under stack shuffles. Where the recorder takes one, it then pushes the
 * visited class as a Class literal and calls the recorder, which consumes what was added, so the
 * original instruction finds its stack unchanged. Calls listed in the wrapper map are redirected
 * to static wrappers instead, and visitMaxs widens the stack limit for the temporaries.
 */
package com.zalviren.cover.f.readwrite;

import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Map;

/** Reports constants, comparisons, field and array accesses of a method to the read/write runtime. */
public final class ReadWriteMethodVisitor extends MethodVisitor {
  /**
   * Internal slash-separated name of the runtime class, as INVOKESTATIC needs; a.b.Runtime becomes
   * a/b/Runtime.
   */
  private static final String runtimeOwner =
      com.zalviren.cover.agent.readwrite.Runtime.class.getName().replace('.', '/');
  /**
   * Built once for all instances; maps a call target (owner, name, descriptor, static flag) to the
   * static wrapper replacing it.
   */
  private static final Map<MemberKey, MemberKey> wrappers = WrapperRegistry.buildWrapperMap(false);
  private Type ownerType;
  /**
   * True until the first INVOKESPECIAL <init>; while true, PUTFIELD is not recorded because the
   * receiver is still uninitialized and the verifier rejects passing it to a method.
   */
  private boolean inConstructor;

  /**
   * @param methodVisitor the enclosing visitor
   * @param inConstructor whether this is a constructor
   * @param ownerType the type being visited
   */
  public ReadWriteMethodVisitor(MethodVisitor methodVisitor, boolean inConstructor, Type ownerType) {
    super(Opcodes.ASM9, methodVisitor);
    this.inConstructor = inConstructor;
    this.ownerType = ownerType;
  }

  /**
   * An ldc of a Type emits a class literal, so the recorder receives the visited class as a
   * java.lang.Class.
   */
  private void pushOwnerType() {
    super.visitLdcInsn(ownerType);
  }

  /**
   * Every recorder called this way takes the calling class as its last parameter, so it is pushed
   * just before the call, above the value already on the stack.
   */
  private void invokeRuntime(String methodName, String descriptor) {
    pushOwnerType();
    super.visitMethodInsn(Opcodes.INVOKESTATIC, runtimeOwner, methodName, descriptor, false);
  }

  @Override
  public final void visitInsn(int opcode) {
    switch (opcode) {
      case Opcodes.IALOAD:
      case Opcodes.LALOAD:
      case Opcodes.FALOAD:
      case Opcodes.DALOAD:
      case Opcodes.AALOAD:
      case Opcodes.BALOAD:
      case Opcodes.CALOAD:
      case Opcodes.SALOAD:
        // Stack is array, index; DUP2 copies both so recordArrayRead consumes the copies and the
        // load still finds its operands.
        super.visitInsn(Opcodes.DUP2);
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC, runtimeOwner, "recordArrayRead", "(Ljava/lang/Object;I)V", false);
        break;

      case Opcodes.IASTORE:
      case Opcodes.FASTORE:
      case Opcodes.AASTORE:
      case Opcodes.BASTORE:
      case Opcodes.CASTORE:
      case Opcodes.SASTORE:
        // Stack is array, index, value: DUP_X2, POP, DUP2_X1 turn it into array, index, value,
        // array, index for the recorder.
        dup2Under(1);
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC, runtimeOwner, "recordArrayWrite", "(Ljava/lang/Object;I)V", false);
        break;

      case Opcodes.LASTORE:
      case Opcodes.DASTORE:
        // A long or double value takes two words, so the array and index pair is copied from under
        // two words instead of one.
        dup2Under(2);
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC, runtimeOwner, "recordArrayWrite", "(Ljava/lang/Object;I)V", false);
        break;

      default:
        break;
    }

    // Each case pushes its own copy of the constant, or duplicates comparison operands, for the
    // recorder to consume; the original instruction is then emitted by the final visitInsn.
    switch (opcode) {
      case Opcodes.ICONST_M1:
      case Opcodes.ICONST_0:
      case Opcodes.ICONST_1:
      case Opcodes.ICONST_2:
      case Opcodes.ICONST_3:
      case Opcodes.ICONST_4:
      case Opcodes.ICONST_5:
        super.visitInsn(opcode);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        break;
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
        // No long recorder is used: a long constant is recorded as the matching int constant 0 or
        // 1.
        super.visitInsn(opcode == Opcodes.LCONST_0 ? Opcodes.ICONST_0 : Opcodes.ICONST_1);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        break;
      case Opcodes.FCONST_0:
      case Opcodes.FCONST_1:
      case Opcodes.FCONST_2:
        super.visitInsn(opcode);
        invokeRuntime("recordFloatValue", "(FLjava/lang/Class;)V");
        break;
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        super.visitInsn(opcode);
        invokeRuntime("recordDoubleValue", "(DLjava/lang/Class;)V");
        break;
      case Opcodes.LCMP:
        // Stack is l1, l2. DUP2 copies l2, L2I keeps its low 32 bits and it is recorded;
        // dup2Under(2) then copies l1 from under l2. Example: 4294967301L (2^32 + 5) is recorded
        // as 5.
        dup2Under(0);
        super.visitInsn(Opcodes.L2I);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        dup2Under(2);
        super.visitInsn(Opcodes.L2I);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        break;
      case Opcodes.FCMPL:
      case Opcodes.FCMPG:
        // Floats take one word, so dupUnder(0) copies the right operand and dupUnder(1) the left
        // one.
        dupUnder(0);
        invokeRuntime("recordFloatValue", "(FLjava/lang/Class;)V");
        dupUnder(1);
        invokeRuntime("recordFloatValue", "(FLjava/lang/Class;)V");
        break;
      case Opcodes.DCMPL:
      case Opcodes.DCMPG:
        dup2Under(0);
        invokeRuntime("recordDoubleValue", "(DLjava/lang/Class;)V");
        dup2Under(2);
        invokeRuntime("recordDoubleValue", "(DLjava/lang/Class;)V");
        break;
      case Opcodes.ARRAYLENGTH:
        // Only the event and calling class are recorded; the array reference stays untouched for
        // ARRAYLENGTH.
        invokeRuntime("recordArrayLengthOp", "(Ljava/lang/Class;)V");
        break;
      default:
        break;
    }
    super.visitInsn(opcode);
  }

  @Override
  public final void visitLdcInsn(Object value) {
    // Numeric and string constants are pushed twice, once for the recorder and once for the
    // program; longs are narrowed to their low 32 bits, and other constant kinds such as types or
    // handles pass through unrecorded.
    if (value instanceof Integer) {
      super.visitLdcInsn(value);
      invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
    } else if (value instanceof Float) {
      super.visitLdcInsn(value);
      invokeRuntime("recordFloatValue", "(FLjava/lang/Class;)V");
    } else if (value instanceof Long) {
      super.visitLdcInsn(value);
      super.visitInsn(Opcodes.L2I);
      invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
    } else if (value instanceof Double) {
      super.visitLdcInsn(value);
      invokeRuntime("recordDoubleValue", "(DLjava/lang/Class;)V");
    } else if (value instanceof String) {
      super.visitLdcInsn(value);
      invokeRuntime("recordStringValue", "(Ljava/lang/String;Ljava/lang/Class;)V");
    }
    super.visitLdcInsn(value);
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    // Only INSTANCEOF and CHECKCAST are recorded, by the internal name of their type operand; NEW
    // and ANEWARRAY pass through.
    if (opcode == Opcodes.INSTANCEOF || opcode == Opcodes.CHECKCAST) {
      super.visitLdcInsn(type);
      invokeRuntime("recordClassReference", "(Ljava/lang/String;Ljava/lang/Class;)V");
    }
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    // Static accesses pass the owner class literal as the object; instance accesses pass a copy of
    // the receiver.
    switch (opcode) {
      case Opcodes.PUTSTATIC:
        super.visitLdcInsn(Type.getObjectType(owner));
        recordFieldWrite(name);
        break;
      case Opcodes.GETSTATIC:
        super.visitLdcInsn(Type.getObjectType(owner));
        recordFieldRead(name);
        break;
      case Opcodes.PUTFIELD:
        if (!inConstructor) {
          // Stack is receiver, value; the value's size (1, or 2 for long and double) is the depth
          // of the receiver, so dupUnder copies it to the top.
          dupUnder(Type.getType(descriptor).getSize());
          recordFieldWrite(name);
        }
        break;
      case Opcodes.GETFIELD:
        // The stack holds only the receiver, so a plain DUP gives the recorder its copy.
        super.visitInsn(Opcodes.DUP);
        recordFieldRead(name);
    }
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  /**
   * Expects the object, receiver or class literal, on top; adds the field name and calls
   * recordWrite, which consumes both.
   */
  private void recordFieldWrite(String name) {
    super.visitLdcInsn(name);
    super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        runtimeOwner,
        "recordWrite",
        "(Ljava/lang/Object;Ljava/lang/String;)V",
        false);
  }

  private void recordFieldRead(String name) {
    super.visitLdcInsn(name);
    super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        runtimeOwner,
        "recordRead",
        "(Ljava/lang/Object;Ljava/lang/String;)V",
        false);
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    final MemberKey memberKey =
        new MemberKey(owner, name, descriptor, opcode == Opcodes.INVOKESTATIC, false);
    final MemberKey replacementMethod = wrappers.get(memberKey);
    // INVOKESPECIAL is never redirected, since constructor, super and private calls need their
    // exact target; a replacement is always invoked as static, with any receiver kept as its first
    // argument.
    if (opcode != Opcodes.INVOKESPECIAL && replacementMethod != null) {
      // On a wrapper key this flag marks a wrapper taking the calling class as its last parameter,
      // so the class literal is pushed after the real arguments.
      if (replacementMethod.fromInterface) {
        pushOwnerType();
      }
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          replacementMethod.owner.replace('.', '/'),
          replacementMethod.name,
          replacementMethod.descriptor,
          false);
    } else {
      // Any INVOKESPECIAL <init> clears the flag, including one for a new object; after the super
      // or this call the receiver is initialized and field writes can be recorded.
      if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
        inConstructor = false;
      }
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }
  }

  @Override
  public final void visitIntInsn(int opcode, int value) {
    // Only BIPUSH and SIPUSH are recorded; NEWARRAY, which also carries an int operand, passes
    // through.
    if (opcode == Opcodes.SIPUSH || opcode == Opcodes.BIPUSH) {
      super.visitIntInsn(opcode, value);
      invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
    }
    super.visitIntInsn(opcode, value);
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    switch (opcode) {
      case Opcodes.IFEQ:
      case Opcodes.IFNE:
      case Opcodes.IFLT:
      case Opcodes.IFGE:
      case Opcodes.IFGT:
      case Opcodes.IFLE:
        dupUnder(0);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        break;
      case Opcodes.IF_ICMPEQ:
      case Opcodes.IF_ICMPNE:
      case Opcodes.IF_ICMPLT:
      case Opcodes.IF_ICMPGE:
      case Opcodes.IF_ICMPGT:
      case Opcodes.IF_ICMPLE:
        dupUnder(0);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        // Stack is a, b with b on top; dupUnder(0) recorded b, and dupUnder(1) now copies a.
        dupUnder(1);
        invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
        break;
      case Opcodes.IFNULL:
      case Opcodes.IFNONNULL:
        // The tested reference is not recorded, only that a null test ran in the calling class.
        invokeRuntime("recordNullTest", "(Ljava/lang/Class;)V");
        break;
      default:
        break;
    }
    super.visitJumpInsn(opcode, label);
  }

  /* Duplicates the `depth + 1`-th stack element. */
  private void dupUnder(int depth) {
    // depth counts words above the copied element, whose copy ends on top. Example depth 1: a, b
    // becomes b, a after SWAP, then a, b, a after DUP_X1.
    switch (depth) {
      case 0:
        super.visitInsn(Opcodes.DUP);
        return;
      case 1:
        super.visitInsn(Opcodes.SWAP);
        super.visitInsn(Opcodes.DUP_X1);
        return;
      case 2:
        // For a one-word x under a two-word v: DUP2_X1 gives v, x, v; POP2 gives v, x; DUP_X2
        // gives x, v, x.
        super.visitInsn(Opcodes.DUP2_X1);
        super.visitInsn(Opcodes.POP2);
        super.visitInsn(Opcodes.DUP_X2);
        return;
      default:
        throw new UnsupportedOperationException(String.format("Cannot implement DUP_X%d", depth));
    }
  }

  /* Duplicates the two words lying under the top `depth` words of the stack. */
  private void dup2Under(int depth) {
    switch (depth) {
      case 0:
        super.visitInsn(Opcodes.DUP2);
        return;
      case 1:
        // With a, b, c: DUP_X2 gives c, a, b, c; POP gives c, a, b; DUP2_X1 gives a, b, c, a, b.
        super.visitInsn(Opcodes.DUP_X2);
        super.visitInsn(Opcodes.POP);
        super.visitInsn(Opcodes.DUP2_X1);
        return;
      case 2:
        // With a, b under two-word v: DUP2_X2 gives v, a, b, v; POP2 gives v, a, b; DUP2_X2 gives
        // a, b, v, a, b. The same steps copy a long lying under a long, as LCMP needs.
        super.visitInsn(Opcodes.DUP2_X2);
        super.visitInsn(Opcodes.POP2);
        super.visitInsn(Opcodes.DUP2_X2);
        return;
      default:
        throw new UnsupportedOperationException(String.format("Cannot implement DUP_X%d", depth));
    }
  }

  @Override
  public final void visitTableSwitchInsn(
      int min, int max, Label defaultLabel, Label... labels) {
    // Records every case value from min to max, not the selector, each time the switch runs; min 1
    // and max 3 emit three recorder calls.
    for (int i = min; i <= max; ++i) {
      super.visitLdcInsn(i);
      invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
    }
    super.visitTableSwitchInsn(min, max, defaultLabel, labels);
  }

  @Override
  public final void visitLookupSwitchInsn(Label defaultLabel, int[] keys, Label[] labels) {
    // Records each lookup key in key order, not the selector; each pushed key is consumed by its
    // own call.
    for (int key : keys) {
      super.visitLdcInsn(key);
      invokeRuntime("recordIntegerValue", "(ILjava/lang/Class;)V");
    }
    super.visitLookupSwitchInsn(defaultLabel, keys, labels);
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // Worst case scenario:
    //   dup2 of a double (2)
    //   ldc of the class (1)
    //   invokestatic (-3)
    super.visitMaxs(maxStack + 3, maxLocals);
  }
}
