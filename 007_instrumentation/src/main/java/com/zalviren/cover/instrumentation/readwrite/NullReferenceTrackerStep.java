/*
 * Builds an instrumentation step whose transformer wraps the given class visitor so that each
 * method the base visitor passes to makeMethodVisitor is rewritten by a NullReferenceTracker tied
 * to the class that declares it.
 */
package com.zalviren.cover.instrumentation.readwrite;

import com.zalviren.cover.instrumentation.common.RegularMethodInstrumentationClassVisitor;
import com.zalviren.cover.instrumentation.common.UserCodeInstrumentationStep;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * InstrumentationStep that takes care of setting up the instrumentation
 * necessary for testing methods with particular focus on their null reference
 * characteristics.
 */
public class NullReferenceTrackerStep extends UserCodeInstrumentationStep {
    public static final NullReferenceTrackerStep INSTANCE =
        new NullReferenceTrackerStep();

    @Override
    public ClassVisitor makeTransformer(ClassVisitor cv, ClassLoader loader) {
        return new RegularMethodInstrumentationClassVisitor(cv) {
            @Override
            protected MethodVisitor makeMethodVisitor(
                int access,
                String owner,
                String name,
                String desc,
                String signature,
                String[] exceptions,
                MethodVisitor mv) {
                // Type.getObjectType takes the internal, slash-separated owner name, so
                // "com/x/Foo" becomes the object type of com.x.Foo for the tracker.
                return new NullReferenceTracker(mv, Type.getObjectType(owner));
            }
        };
    }
}
