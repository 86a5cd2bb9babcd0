package com.zalviren.cover.instrumentation.staticInitializers;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps every static initializer in a class loading critical section: the
 * lock is acquired at the start of the method and released on every normal
 * return as well as when an exception leaves the method.
 */
public class StaticInitializerInstrumenter extends MethodVisitor {
    public static final String LOCK_TNAME =
            "com/zalviren/fuzztest/shared/CriticalSection";
    public static final Type LOCK_TYPE = Type.getObjectType(LOCK_TNAME);
    public static final String RELEASE_METHOD = "close";
    public static final String RELEASE_DESC = "()V";

    public static final String CLASS_LOADING_CRITICAL_SECTION_TNAME =
            "com/zalviren/fuzztest/shared/ClassLoadingCriticalSection";
    public static final String ACQUIRE_NAME = "acquireClassLoadingLock";
    public static final String ACQUIRE_DESC = Type.getMethodDescriptor(LOCK_TYPE);

    private Label start = new Label();
    private Label end = new Label();
    /**
     * Local slot for the lock, allocated by setLocalVariableSupplier; it must be called before
     * visitCode, or the slot stays 0.
     */
    private int lockVariable;

    public StaticInitializerInstrumenter(final MethodVisitor mv) {
        super(Opcodes.ASM7, mv);
    }

    /**
     * Emits lock.close() through super, so the inserted code bypasses this visitor's own visitInsn
     * override.
     */
    private void visitUnlock() {
        super.visitVarInsn(Opcodes.ALOAD, this.lockVariable);
        super.visitMethodInsn(
            Opcodes.INVOKEINTERFACE,
            LOCK_TNAME,
            RELEASE_METHOD,
            RELEASE_DESC,
            true
        );
    }

    @Override
    public void visitInsn(final int opcode) {
        // A static initializer has a void descriptor, so RETURN is its only normal exit.
        if(opcode == Opcodes.RETURN) {
            /* Release the lock before every normal return from the static
             * initializer.
             */
            this.visitUnlock();
        }

        super.visitInsn(opcode);
    }

    @Override
    public void visitCode() {
        super.visitCode();

        /* Write to lockVariable:
         *
         *  lock = acquireClassLoadingLock();
         */

        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            CLASS_LOADING_CRITICAL_SECTION_TNAME,
            ACQUIRE_NAME,
            ACQUIRE_DESC,
            false
        );
        // The lock is stored before the start label, so a failing acquire is not covered by the
        // handler and nothing is released.
        super.visitVarInsn(Opcodes.ASTORE, this.lockVariable);

        /* Guard the entire method with exception handler which will unlock
         * regardless of how other code in the method completes.
         */

        super.visitTryCatchBlock(this.start, this.end, this.end, null);
        super.visitLabel(this.start);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // The end label both closes the protected range and starts the handler, so the handler's
        // own ATHROW is not caught again.
        super.visitLabel(this.end);
        // The handler frame declares only the lock as a local, and the caught Throwable as the
        // sole stack item.
        super.visitFrame(
            Opcodes.F_NEW,
            1,
            new Object[] { LOCK_TNAME },
            1,
            new Object[] { "java/lang/Throwable" }
        );

        /* Unlock no matter how exiting due to exception */
        this.visitUnlock();

        /* rethrow any exception */
        super.visitInsn(Opcodes.ATHROW);

        // The inserted handler holds the exception and the lock on the stack
        // at the same time, so it needs at least two stack slots.
        super.visitMaxs(Integer.max(maxStack+1, 2), maxLocals);
    }

    /** Accepts a LocalVariablesSorter to get a local variable. */
    public void setLocalVariableSupplier(LocalVariablesSorter lvs) {
        this.lockVariable = lvs.newLocal(LOCK_TYPE);
    }
}
