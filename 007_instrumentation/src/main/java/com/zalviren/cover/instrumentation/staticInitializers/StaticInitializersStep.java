/*
 * Adds a class loading lock to static initializers: for each visited method, only "<clinit>" gets
 * a chain of LocalVariablesSorter, then StaticInitializerInstrumenter, then TryCatchBlockSorter in
 * front of the downstream visitor, and every other method is returned as given. The instrumenter's
 * lock slot comes from the sorter and is set up before the method's code is visited.
 */
package com.zalviren.cover.instrumentation.staticInitializers;

import com.zalviren.cover.instrumentation.common.UserCodeInstrumentationStep;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.LocalVariablesSorter;
import org.objectweb.asm.commons.TryCatchBlockSorter;

/**
 * A class instrumentation step that wraps the bodies of all static
 * initializers in a class loading critical section, using
 * {@link StaticInitializerInstrumenter}.
 */
public class StaticInitializersStep extends UserCodeInstrumentationStep {

    /**
     * Single shared instance; each makeTransformer call builds a new anonymous visitor.
     */
    public static final StaticInitializersStep INSTANCE =
            new StaticInitializersStep();

    @Override
    public ClassVisitor makeTransformer(final ClassVisitor cv,
                                        final ClassLoader classLoader) {
        return new ClassVisitor(Opcodes.ASM7, cv) {
            @Override
            public MethodVisitor visitMethod(
                final int access,
                final String name,
                final String desc,
                final String signature,
                final String[] exceptions
            ) {
                MethodVisitor mv = super.visitMethod(access, name, desc,
                        signature, exceptions);

                // "<clinit>" is the JVM name of a class's static initializer.
                if(!name.equals("<clinit>")) {
                    return mv;
                } else {
                    // The instrumenter registers its whole-method handler first, so without
                    // sorting it would come before the method's own handlers and catch their
                    // exceptions; sorting by range places it last.
                    mv = new TryCatchBlockSorter(mv, access, name, desc,
                            signature, exceptions);
                    StaticInitializerInstrumenter instr =
                            new StaticInitializerInstrumenter(mv);
                    // The sorter remaps the original code's locals around the new lock slot, while
                    // the instrumenter's own loads and stores pass below it unmapped.
                    LocalVariablesSorter lvs = new LocalVariablesSorter(
                            access, desc, instr
                    );

                    // Must run before visitCode, which stores the acquired lock into this slot.
                    instr.setLocalVariableSupplier(lvs);
                    mv = lvs;
                }

                return mv;
            }
        };
    }
}
