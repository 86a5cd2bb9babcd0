package com.zalviren.cover.instrumentation.readwrite;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.agent.readwrite.RuntimeWrappers;
import com.zalviren.cover.instrumentation.InstrumentationStep;
import com.zalviren.cover.instrumentation.common.UserCodeInstrumentationStep;

import org.objectweb.asm.ClassVisitor;

/**
 * The InstrumentationStep that takes care of setting up the instrumentation
 * necessary for testing methods with particular focus on their read/write
 * characteristics delegating most of the work to ReadWriteClassVisitor.
 */
public class ReadWriteStep extends UserCodeInstrumentationStep {
    public static final InstrumentationStep INSTANCE = new ReadWriteStep();

    static {
        // Calling into Runtime, Access and RuntimeWrappers forces these agent classes to be loaded
        // and initialized when ReadWriteStep itself is initialized.
        com.zalviren.cover.agent.readwrite.Runtime.setWatchedClassLoader(null);
        new Access(null, null);
        RuntimeWrappers.ensureLoaded();
    }

    @Override
    public ClassVisitor makeTransformer(ClassVisitor cv, ClassLoader loader) {
        // A new visitor is built for each class, and the loader is not used.
        return new ReadWriteClassVisitor(cv);
    }
}
