package com.zalviren.cover.instrumentation.readwrite;

import com.zalviren.cover.instrumentation.readwrite.RuntimeWrapperInstrumentation.MethodIdentifier;

import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * MethodVisitor that takes care of instrumenting the code in a method with the
 * purpose of capturing the reads/writes in its scope.
 *
 * ReadWriteMethodVisitor intercepts GETFIELD, PUTFIELD, GETSTATIC and
 * PUTSTATIC instructions and logs that the reads/writes happened.
 *
 * It also replaces calls to methods that have a registered runtime wrapper by
 * calls to that wrapper, and records constants being loaded and the operands
 * of comparison operations that take place in the method.
 */
public class ReadWriteMethodVisitor extends MethodVisitor {
    /**
     * Internal name of the agent runtime, as INVOKESTATIC needs it:
     * com.zalviren.cover.agent.readwrite.Runtime becomes
     * com/zalviren/cover/agent/readwrite/Runtime.
     */
    private static final String RUNTIME_CLASS =
        com.zalviren.cover.agent.readwrite.Runtime.class.getName()
            .replace('.', '/');

    private static final String RECORD_READ_NAME = "recordRead";
    private static final String RECORD_READ_DESC =
        '(' + "Ljava/lang/Object;" + "Ljava/lang/String;" + ')' + "V";

    private static final String RECORD_WRITE_NAME = "recordWrite";
    private static final String RECORD_WRITE_DESC =
        '(' + "Ljava/lang/Object;" + "Ljava/lang/String;" + ')' + "V";

    /**
     * Maps an invoked method to its runtime wrapper. It is consulted for every call in
     * visitMethodInsn.
     */
    private static final Map<MethodIdentifier, MethodIdentifier> WRAPPERS =
        RuntimeWrapperInstrumentation.makeWrapperMethodMap(false);

    private static final String RECORD_READ_ARRAY_NAME = "recordArrayRead";
    private static final String RECORD_READ_ARRAY_DESC =
        '(' + "Ljava/lang/Object;" + "I" + ')' + "V";

    private static final String RECORD_WRITE_ARRAY_NAME = "recordArrayWrite";
    private static final String RECORD_WRITE_ARRAY_DESC =
        '(' + "Ljava/lang/Object;" + "I" + ')' + "V";

    /**
     * The value recorders take the value first and the calling Class last, so the value must
     * already be on the stack when makeRecordValueCall pushes the class.
     */
    private static final String RECORD_STRING_VALUE_NAME = "recordStringValue";
    private static final String RECORD_STRING_VALUE_DESC =
        '(' + "Ljava/lang/String;" + "Ljava/lang/Class;" + ')' + "V";

    private static final String RECORD_INTEGER_VALUE_NAME =
        "recordIntegerValue";
    private static final String RECORD_INTEGER_VALUE_DESC =
        '(' + "I" + "Ljava/lang/Class;" + ')' + "V";

    private static final String RECORD_FLOAT_VALUE_NAME = "recordFloatValue";
    private static final String RECORD_FLOAT_VALUE_DESC =
        '(' + "F" + "Ljava/lang/Class;" + ')' + "V";

    private static final String RECORD_DOUBLE_VALUE_NAME = "recordDoubleValue";
    private static final String RECORD_DOUBLE_VALUE_DESC =
        '(' + "D" + "Ljava/lang/Class;" + ')' + "V";

    private static final String RECORD_CLASS_REFERENCE_NAME =
        "recordClassReference";
    private static final String RECORD_CLASS_REFERENCE_DESC =
        '(' + "Ljava/lang/String;" + "Ljava/lang/Class;" + ')' + "V";

    private static final String RECORD_ARRAY_LENGTH_OP_NAME =
        "recordArrayLengthOp";
    private static final String RECORD_ARRAY_LENGTH_OP_DESC =
        '(' + "Ljava/lang/Class;" + ')' + "V";

    private static final String RECORD_NULL_TEST_NAME = "recordNullTest";
    private static final String RECORD_NULL_TEST_DESC =
        '(' + "Ljava/lang/Class;" + ')' + "V";

    /**
     * While set, PUTFIELD passes through unrecorded. The first INVOKESPECIAL of an <init> clears
     * it.
     */
    private boolean skipPutfield;

    private Type classType;

    /**
     * Constructor.
     *
     * @param mv           - underlying MethodVisitor
     * @param skipPutfield - true if the method is a constructor; PUTFIELD
     *                     instructions are then not recorded until the
     *                     super/this constructor has been invoked
     * @param classType    - Type of the class within which this method is
     *                     defined
     */
    public ReadWriteMethodVisitor(
        MethodVisitor mv,
        boolean skipPutfield,
        Type classType) {
        super(Opcodes.ASM7, mv);
        this.skipPutfield = skipPutfield;
        this.classType = classType;
    }

    /**
     * LDC of a Type pushes the java.lang.Class of the instrumented class, which is the last
     * argument of every value recorder.
     */
    private void pushCurrentClassIdentifier() {
        super.visitLdcInsn(classType);
    }

    /**
     * Recorders with a value argument consume the value below the class and push nothing.
     * recordArrayLengthOp and recordNullTest take only the class, so the stack is left unchanged.
     * Inserted instructions go through super, so this visitor never instruments its own additions.
     */
    private void makeRecordValueCall(String name, String descriptor) {
        pushCurrentClassIdentifier();
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            RUNTIME_CLASS,
            name,
            descriptor,
            false);
    }

    /**
     * Emits recording code before an array load or store and leaves the stack as that instruction
     * expects. Only the array and index are recorded, never the stored value.
     */
    private void rwInstrumentInsn(int opcode) {
        switch (opcode) {
        // array read
        // ..., arrayRef, index
        case Opcodes.IALOAD:
        case Opcodes.LALOAD:
        case Opcodes.FALOAD:
        case Opcodes.DALOAD:
        case Opcodes.AALOAD:
        case Opcodes.BALOAD:
        case Opcodes.CALOAD:
        case Opcodes.SALOAD:
            // DUP2 copies arrayRef and index, and recordArrayRead consumes the copies.
            super.visitInsn(Opcodes.DUP2);
            // ..., arrayRef, index, arrayRef, index
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                RUNTIME_CLASS,
                RECORD_READ_ARRAY_NAME,
                RECORD_READ_ARRAY_DESC,
                false);
            // ..., arrayRef, index
            break;
        // array write
        // ..., arrayRef, index, value
        case Opcodes.IASTORE:
        case Opcodes.FASTORE:
        case Opcodes.AASTORE:
        case Opcodes.BASTORE:
        case Opcodes.CASTORE:
        case Opcodes.SASTORE:
            // (category 1 value)

            visitDup2FromDepth(1);
            // ..., arrayRef, index, value, arrayRef, index
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                RUNTIME_CLASS,
                RECORD_WRITE_ARRAY_NAME,
                RECORD_WRITE_ARRAY_DESC,
                false);
            // ..., arrayRef, index, value
            break;
        // Long and double values take two slots, so the array and index lie at depth two rather
        // than one.
        case Opcodes.LASTORE:
        case Opcodes.DASTORE:
            // (category 2 value)
            visitDup2FromDepth(2);
            // ..., arrayRef, index, value1, value2, arrayRef, index
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                RUNTIME_CLASS,
                RECORD_WRITE_ARRAY_NAME,
                RECORD_WRITE_ARRAY_DESC,
                false);
            // ..., arrayRef, index, value1, value2
            break;
        }
    }

    /**
     * Records constants and comparison operands before the original instruction runs. Each
     * constant case pushes a second copy for the recorder to consume, so the original constant
     * still follows.
     */
    private void valueTraceInstrumentInsn(int opcode) {
        switch (opcode) {
        case Opcodes.ICONST_M1:
        case Opcodes.ICONST_0:
        case Opcodes.ICONST_1:
        case Opcodes.ICONST_2:
        case Opcodes.ICONST_3:
        case Opcodes.ICONST_4:
        case Opcodes.ICONST_5:
            super.visitInsn(opcode);
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value
            break;
        // Long constants are recorded as the int 0 or 1, to fit the int recorder's descriptor.
        case Opcodes.LCONST_0:
        case Opcodes.LCONST_1:
            super.visitInsn(opcode == Opcodes.LCONST_0 ?
                Opcodes.ICONST_0 :
                Opcodes.ICONST_1);
            // ..., value
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value
            break;
        case Opcodes.FCONST_0:
        case Opcodes.FCONST_1:
        case Opcodes.FCONST_2:
            super.visitInsn(opcode);
            // ..., value
            makeRecordValueCall(
                RECORD_FLOAT_VALUE_NAME,
                RECORD_FLOAT_VALUE_DESC);
            // ..., value
            break;
        case Opcodes.DCONST_0:
        case Opcodes.DCONST_1:
            super.visitInsn(opcode);
            // ..., value
            makeRecordValueCall(
                RECORD_DOUBLE_VALUE_NAME,
                RECORD_DOUBLE_VALUE_DESC);
            // ..., value
            break;
        // Each long operand is copied and narrowed with L2I before recording, so only the low 32
        // bits are seen; 0x100000005L records 5. value2 is recorded first, then value1.
        case Opcodes.LCMP:
            visitDup2FromDepth(0);
            // ..., value1, value2, value1, value2
            super.visitInsn(Opcodes.L2I);
            // ..., value1, value2, value1, value2
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value1, value2
            visitDup2FromDepth(2);
            // ..., value1, value2, value1, value2
            super.visitInsn(Opcodes.L2I);
            // ..., value1, value2, value1, value2
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value1, value2
            break;
        // Float operands are recorded top first: value2, then value1 fetched from under it.
        case Opcodes.FCMPL:
        case Opcodes.FCMPG:
            visitDupFromDepth(0);
            // ..., value1, value2, value2
            makeRecordValueCall(
                RECORD_FLOAT_VALUE_NAME,
                RECORD_FLOAT_VALUE_DESC);
            // ..., value1, value2
            visitDupFromDepth(1);
            // ..., value1, value2, value1
            makeRecordValueCall(
                RECORD_FLOAT_VALUE_NAME,
                RECORD_FLOAT_VALUE_DESC);
            // ..., value1, value2
            break;
        // Doubles are copied whole with the DUP2 forms and recorded without narrowing.
        case Opcodes.DCMPL:
        case Opcodes.DCMPG:
            visitDup2FromDepth(0);
            // ..., value1, value2, value1, value2
            makeRecordValueCall(
                RECORD_DOUBLE_VALUE_NAME,
                RECORD_DOUBLE_VALUE_DESC);
            // ..., value1, value2
            visitDup2FromDepth(2);
            // ..., value1, value2, value1, value2
            makeRecordValueCall(
                RECORD_DOUBLE_VALUE_NAME,
                RECORD_DOUBLE_VALUE_DESC);
            // ..., value1, value2
            break;
        // This only marks that a length was taken. The array reference is neither consumed nor
        // recorded.
        case Opcodes.ARRAYLENGTH:
            // ..., arrayRef
            makeRecordValueCall(
                RECORD_ARRAY_LENGTH_OP_NAME,
                RECORD_ARRAY_LENGTH_OP_DESC);
            // ..., arrayRef
            break;
        }
    }

    @Override
    public void visitInsn(int opcode) {
        // The two helpers handle disjoint opcodes, and both emit their code before the original
        // instruction.
        rwInstrumentInsn(opcode);
        valueTraceInstrumentInsn(opcode);
        super.visitInsn(opcode);
    }

    @Override
    public void visitLdcInsn(final Object value) {
        // The first push is consumed by the recorder, and the final visitLdcInsn re-emits the
        // original constant. Class, handle and other constant kinds pass through unrecorded.
        if (value instanceof Integer) {
            super.visitLdcInsn(value);
            // ..., value
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value
        } else if (value instanceof Float) {
            super.visitLdcInsn(value);
            // ..., value
            makeRecordValueCall(
                RECORD_FLOAT_VALUE_NAME,
                RECORD_FLOAT_VALUE_DESC);
            // ..., value
        } else if (value instanceof Long) {
            // Long constants are narrowed to int, so 4294967297L is recorded as 1.
            super.visitLdcInsn(value);
            // ..., value
            super.visitInsn(Opcodes.L2I);
            // ..., value
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value
        } else if (value instanceof Double) {
            super.visitLdcInsn(value);
            // ..., value
            makeRecordValueCall(
                RECORD_DOUBLE_VALUE_NAME,
                RECORD_DOUBLE_VALUE_DESC);
            // ..., value
        } else if (value instanceof String) {
            super.visitLdcInsn(value);
            // ..., value
            makeRecordValueCall(
                RECORD_STRING_VALUE_NAME,
                RECORD_STRING_VALUE_DESC);
            // ..., value
        }
        super.visitLdcInsn(value);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        if (opcode == Opcodes.INSTANCEOF || opcode == Opcodes.CHECKCAST) {
            super.visitLdcInsn(type);
            // ..., value, type
            makeRecordValueCall(
                RECORD_CLASS_REFERENCE_NAME,
                RECORD_CLASS_REFERENCE_DESC);
            // ..., value
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitFieldInsn(
        int opcode,
        String owner,
        String name,
        String descriptor) {
        switch (opcode) {
        // A static field has no receiver, so the owner's Class serves as recordRead's object
        // argument.
        case Opcodes.GETSTATIC:
            // ..., ?
            super.visitLdcInsn(Type.getObjectType(owner));
            // ..., ?, owner (as a Class<?>)
            visitRecordRead(name);
            // ..., ?
            break;
        case Opcodes.PUTSTATIC:
            // ..., value
            super.visitLdcInsn(Type.getObjectType(owner));
            // ..., value, owner (as a Class<?>)
            visitRecordWrite(name);
            // ..., value
            break;
        // The receiver is duplicated so the read can be logged while GETFIELD still finds it.
        case Opcodes.GETFIELD:
            // ..., objectRef
            super.visitInsn(Opcodes.DUP);
            // ..., objectRef, objectRef
            visitRecordRead(name);
            // ..., objectRef
            break;
        // For a long or double the receiver sits two slots deep, hence a dup depth taken from the
        // descriptor size.
        case Opcodes.PUTFIELD:
            // ..., objectRef, value
            if (!skipPutfield) {
                visitDupFromDepth(Type.getType(descriptor).getSize());
                // ..., objectRef, value, objectRef
                visitRecordWrite(name);
                // ..., objectRef, value
            }
            break;
        }
        super.visitFieldInsn(opcode, owner, name, descriptor);
        // GETFIELD: ..., value
        // PUTFIELD: ..., objectRef, value
    }

    private void visitRecordWrite(String name) {
        super.visitLdcInsn(name);
        // ..., object, value, name
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            RUNTIME_CLASS,
            RECORD_WRITE_NAME,
            RECORD_WRITE_DESC,
            false);
        // ..., object, value
    }

    private void visitRecordRead(String name) {
        super.visitLdcInsn(name);
        // ..., field, object, name
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            RUNTIME_CLASS,
            RECORD_READ_NAME,
            RECORD_READ_DESC,
            false);
        // ..., field, object
    }

    @Override
    public void visitMethodInsn(
        int opcode,
        String owner,
        String name,
        String descriptor,
        boolean isInterface) {
        // The wrapper map is keyed by owner, name, descriptor and whether the call is static. The
        // stack is passed on untouched, so for an instance call the receiver becomes the wrapper's
        // first argument.
        MethodIdentifier identifier =
            new MethodIdentifier(
                owner,
                name,
                descriptor,
                (opcode == Opcodes.INVOKESTATIC),
                false);
        MethodIdentifier wrapper = WRAPPERS.get(identifier);

        // INVOKESPECIAL is never redirected, so constructor, super and private calls keep their
        // exact target.
        if (opcode != Opcodes.INVOKESPECIAL && wrapper != null) {
            if (wrapper.takesFinalCallingClassParameter) {
                // Overload with extra argument: current class.
                pushCurrentClassIdentifier();
            }
            // the wrapper is always invoked as a static method
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                wrapper.className.replace('.', '/'),
                wrapper.methodName,
                wrapper.descriptor,
                false);
        } else {
            // Any <init> invoked through INVOKESPECIAL turns PUTFIELD recording on from here to
            // the end of the method.
            if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
                skipPutfield = false;
            }
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }

    // =========================================================================
    // ========================= Constant instrumentation ======================
    // =========================================================================
    @Override
    public void visitIntInsn(int opcode, int operand) {
        // NEWARRAY also arrives here and passes through unrecorded.
        if (opcode == Opcodes.SIPUSH || opcode == Opcodes.BIPUSH) {
            super.visitIntInsn(opcode, operand);
            // ..., value
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value
        }
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        switch (opcode) {
        // A single-operand int branch records the tested value. The recorder consumes the copy,
        // leaving the original for the jump.
        case Opcodes.IFEQ:
        case Opcodes.IFNE:
        case Opcodes.IFLT:
        case Opcodes.IFGE:
        case Opcodes.IFGT:
        case Opcodes.IFLE:
            // ..., value
            visitDupFromDepth(0);
            // ..., value, value
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            break;
        // Both operands are recorded, value2 first, and the stack is back to its original state
        // when the jump runs.
        case Opcodes.IF_ICMPEQ:
        case Opcodes.IF_ICMPNE:
        case Opcodes.IF_ICMPLT:
        case Opcodes.IF_ICMPGE:
        case Opcodes.IF_ICMPGT:
        case Opcodes.IF_ICMPLE:
            visitDupFromDepth(0);
            // ..., value1, value2, value2
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            // ..., value1, value2
            visitDupFromDepth(1);
            // ..., value1, value2, value1
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
            break;
        // A null test records only that one happened in this class. The reference stays on the
        // stack for the jump.
        case Opcodes.IFNULL:
        case Opcodes.IFNONNULL:
            makeRecordValueCall(
                RECORD_NULL_TEST_NAME,
                RECORD_NULL_TEST_DESC);
            break;
        // FIXME: what about IF_ACMPEQ and IF_ACMPNEQ ?
        }
        super.visitJumpInsn(opcode, label);
    }

    // =========================================================================
    // ========================= end ===========================================
    // =========================================================================

    /**
     * Implementation of the bytecode "DUP_X" instruction.
     * <em>Note that these instructions operate differently depending on the
     * category of data they're applied to.</em>
     *
     * @param depth - determines which instruction to apply
     */
    private void visitDupFromDepth(int depth) {
        // Copies the value at the given slot depth onto the top, whereas the raw DUP_X forms
        // insert the top value below. Depth 1 assumes two category 1 values; depth 2 assumes a
        // category 1 value under a category 2 top.
        switch (depth) {
        case 0: // DUP
            super.visitInsn(Opcodes.DUP);
            break;
        case 1: // DUP_X1
            super.visitInsn(Opcodes.SWAP);
            // ..., value2, value1
            super.visitInsn(Opcodes.DUP_X1);
            // ..., value1, value2, value1
            break;
        // objectRef, v (category 2) becomes v, objectRef, v, then v, objectRef, then objectRef, v,
        // objectRef.
        case 2: // DUP_X2
            super.visitInsn(Opcodes.DUP2_X1);
            super.visitInsn(Opcodes.POP2);
            super.visitInsn(Opcodes.DUP_X2);
            break;
        default:
            throw new UnsupportedOperationException(
                String.format("Cannot implement DUP_X%d", depth));
        }
    }

    /**
     * Implementation of the bytecode "DUP2_X" instruction.
     * <em>Note that these instructions operate differently depending on the
     * category of data they're applied to.</em>
     *
     * @param depth - determines which instruction to apply
     */
    private void visitDup2FromDepth(int depth) {
        // Copies a two-slot group from the given depth onto the top. The group is either one
        // category 2 value or two category 1 values.
        switch (depth) {
        case 0: // DUP2
            //  given a stack `..., value2, value1`
            //           and `value1` has category 2,
            //  push additional `value1` onto the stack
            //  otherwise (`value1` is category 1), we need to duplicate and push on top of the
            //  stack "value1" and "value2" - in the same order
            super.visitInsn(Opcodes.DUP2);
            break;
        // arrayRef, index, value becomes value, arrayRef, index, value, then value, arrayRef,
        // index, then arrayRef, index, value, arrayRef, index.
        case 1: // DUP2_X1
            super.visitInsn(Opcodes.DUP_X2);
            super.visitInsn(Opcodes.POP);
            super.visitInsn(Opcodes.DUP2_X1);
            break;
        // This serves both arrayRef and index under a category 2 value and one long or double
        // under another. For two longs, v1, v2 becomes v2, v1, v2, then v2, v1, then v1, v2, v1.
        case 2: // DUP2_X2
            super.visitInsn(Opcodes.DUP2_X2);
            super.visitInsn(Opcodes.POP2);
            super.visitInsn(Opcodes.DUP2_X2);
            break;
        default:
            throw new UnsupportedOperationException(
                String.format("Cannot implement DUP_X%d", depth));
        }
    }

    /**
     * Records every key from min to max whichever case is later taken; min 3 and max 5 records 3,
     * 4 and 5. The switch key stays on the stack below.
     */
    @Override
    public void visitTableSwitchInsn(
        int min,
        int max,
        Label dflt,
        Label... labels) {
        for (int i = min; i <= max; i++) {
            super.visitLdcInsn(i);
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
        }
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(
        Label dflt,
        int[] keys,
        Label[] labels) {
        // Records each explicit key in order. The default branch has no key and is not recorded.
        for (int i = 0; i < keys.length; i++) {
            super.visitLdcInsn(keys[i]);
            makeRecordValueCall(
                RECORD_INTEGER_VALUE_NAME,
                RECORD_INTEGER_VALUE_DESC);
        }
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Reserves three extra operand stack slots for values pushed by the recording sequences: a
        // copied double and the class constant.
        super.visitMaxs(maxStack + 3, maxLocals);
    }
}
