/*
 * Computes, with ASM's Analyzer, an abstract kind for every stack and local value of one method
 * and folds the kinds of the returned references into one result. Constants, loads, conversions
 * and calls get size-1 or size-2 kinds so frames keep correct widths. NEW gets GET_STATIC_OR_NEW,
 * as do GETSTATIC and static calls whose name starts with access$, unless their type is long or
 * double. Copies, casts and most arithmetic pass their input kind through. Frames join through
 * StackValueKind.mergeWith, and each ARETURN merges into the result field that isResultNew reads
 * after analysis.
 */
package com.zalviren.bytecode.analysis;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Tracks whether the values returned by a method come from a NEW or GETSTATIC instruction.
 */
public class NewValueInterpreter extends Interpreter<StackValueKind> {
    /**
     * Starting at SIZE1 makes the first ARETURN merge take that operand's size-1 kind. For
     * example, SIZE1 merged with GET_STATIC_OR_NEW gives GET_STATIC_OR_NEW, while a SIZE2 or TOP
     * operand gives TOP.
     */
    private StackValueKind result = StackValueKind.SIZE1;

    public NewValueInterpreter() {
        super(Opcodes.ASM9);
    }

    private static StackValueKind kindOf(Type type) {
        if (type == null) {
            return StackValueKind.TOP;
        } else if (type.getSort() == Type.VOID) {
            // void
            return null;
        }

        int size = type.getSize();

        return size == 1 ? StackValueKind.SIZE1 : StackValueKind.SIZE2;
    }

    /**
     * Every sort except long and double, primitives included, becomes GET_STATIC_OR_NEW. So
     * "Ljava/lang/String;" and "I" both give GET_STATIC_OR_NEW, while "J" gives SIZE2.
     */
    private static StackValueKind kindOfDescriptor(final String desc) {
        final Type returnType = Type.getType(desc);
        final int sort = returnType.getSort();
        if (sort == Type.LONG || sort == Type.DOUBLE) {
            return StackValueKind.SIZE2;
        }
        return StackValueKind.GET_STATIC_OR_NEW;
    }

    /**
     * A null first kind yields the second unchanged. Otherwise: equal kinds stay; differing widths
     * or any TOP give TOP; NULL with another size-1 kind gives NULL; and pairs such as SIZE1 with
     * GET_STATIC_OR_NEW give GET_STATIC_OR_NEW.
     */
    private static StackValueKind mergeKinds(
            @Nullable StackValueKind value1, @Nullable StackValueKind value2) {
        if (value1 == null) {
            return value2;
        }
        return value1.mergeWith(value2);
    }

    public boolean isResultNew() {
        return this.result == StackValueKind.GET_STATIC_OR_NEW;
    }

    @Override
    public StackValueKind merge(@Nullable StackValueKind v1, @Nullable StackValueKind v2) {
        return mergeKinds(v1, v2);
    }

    @Override
    public void returnOperation(
            AbstractInsnNode insn, StackValueKind value, StackValueKind expected) {
        // Any other return opcode forces TOP, and TOP survives every later merge.
        if (insn.getOpcode() == Opcodes.ARETURN) {
            this.result = mergeKinds(this.result, value);
        } else {
            this.result = StackValueKind.TOP;
        }
    }

    @Override
    public StackValueKind naryOperation(
            AbstractInsnNode insn, List<? extends StackValueKind> values) {
        switch (insn.getOpcode()) {
            case Opcodes.INVOKEVIRTUAL:
            case Opcodes.INVOKEINTERFACE:
            case Opcodes.INVOKESPECIAL:
                {
                    MethodInsnNode node = (MethodInsnNode) insn;
                    // Instance and constructor calls are classified by width only, so a returned
                    // object is SIZE1.
                    return kindOf(Type.getReturnType(node.desc));
                }
            case Opcodes.INVOKESTATIC:
                {
                    MethodInsnNode node = (MethodInsnNode) insn;
                    // For example, access$-prefixed static calls returning Ljava/util/List; give
                    // GET_STATIC_OR_NEW.
                    if (node.name.startsWith("access$")) {
                        return kindOfDescriptor(Type.getReturnType(node.desc).getDescriptor());
                    } else {
                        return kindOf(Type.getReturnType(node.desc));
                    }
                }
            case Opcodes.INVOKEDYNAMIC:
                {
                    InvokeDynamicInsnNode node = (InvokeDynamicInsnNode) insn;
                    return kindOf(Type.getReturnType(node.desc));
                }
            default:
                return StackValueKind.SIZE1;
        }
    }

    @Override
    public StackValueKind ternaryOperation(
            AbstractInsnNode insn, StackValueKind value1, StackValueKind value2, StackValueKind value3) {
        // ASM's array stores are the ternary instructions, and they push nothing.
        return null;
    }

    @Override
    public StackValueKind binaryOperation(
            AbstractInsnNode insn, StackValueKind value1, StackValueKind value2) {
        // long/double compares push an int
        switch (insn.getOpcode()) {
            case Opcodes.LALOAD:
            case Opcodes.DALOAD:
                return StackValueKind.SIZE2;
            case Opcodes.LCMP:
            case Opcodes.DCMPL:
            case Opcodes.DCMPG:
                return StackValueKind.SIZE1;
            default:
                // Otherwise the first operand's kind carries over, which keeps widths right; for
                // example, LSHL on SIZE2 and SIZE1 gives SIZE2.
                return value1;
        }
    }

    @Override
    public StackValueKind unaryOperation(AbstractInsnNode insn, StackValueKind operand) {
        switch (insn.getOpcode()) {
            case Opcodes.D2I:
            case Opcodes.D2F:
            case Opcodes.L2I:
            case Opcodes.L2F:
                return StackValueKind.SIZE1;
            case Opcodes.I2L:
            case Opcodes.I2D:
            case Opcodes.F2L:
            case Opcodes.F2D:
                return StackValueKind.SIZE2;
            // Instance field reads give SIZE1 for objects, never GET_STATIC_OR_NEW.
            case Opcodes.GETFIELD:
                assert insn instanceof FieldInsnNode : "Can't case to FieldInsnNode";
                return kindOf(Type.getType(((FieldInsnNode) insn).desc));
            default:
                // For example, CHECKCAST on a NEW value stays GET_STATIC_OR_NEW, and L2D stays
                // SIZE2.
                return operand;
        }
    }

    @Override
    public StackValueKind copyOperation(AbstractInsnNode insn, StackValueKind value) {
        // NEW; DUP; INVOKESPECIAL <init>; ARETURN therefore returns GET_STATIC_OR_NEW. The
        // constructor's void kind is null and is not pushed.
        return value;
    }

    @Override
    public StackValueKind newOperation(AbstractInsnNode insn) {
        switch (insn.getOpcode()) {
            case Opcodes.ACONST_NULL:
                return StackValueKind.NULL;
            case Opcodes.DCONST_0:
            case Opcodes.DCONST_1:
            case Opcodes.LCONST_0:
            case Opcodes.LCONST_1:
                return StackValueKind.SIZE2;
            // Only Long and Double constants take two slots; strings, types, ints and floats are
            // SIZE1.
            case Opcodes.LDC:
                final Object cst = ((LdcInsnNode) insn).cst;
                return cst instanceof Long || cst instanceof Double
                        ? StackValueKind.SIZE2
                        : StackValueKind.SIZE1;
            case Opcodes.GETSTATIC:
                return kindOfDescriptor(((FieldInsnNode) insn).desc);
            case Opcodes.NEW:
                return StackValueKind.GET_STATIC_OR_NEW;
            default:
                return StackValueKind.SIZE1;
        }
    }

    @Override
    public StackValueKind newValue(Type type) {
        return kindOf(type);
    }
}
