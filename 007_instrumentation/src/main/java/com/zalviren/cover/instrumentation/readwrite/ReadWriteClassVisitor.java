package com.zalviren.cover.instrumentation.readwrite;

import com.zalviren.cover.instrumentation.common.RegularMethodInstrumentationClassVisitor;
import com.zalviren.cover.instrumentation.common.SkipDiffblueInstrumentationAdapter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * ClassVisitor that takes care of instrumenting the methods in a class with the
 * purpose of capturing the reads/writes in its scope.
 *
 * The actual instrumentation is done in ReadWriteMethodVisitor.
 */
public class ReadWriteClassVisitor extends RegularMethodInstrumentationClassVisitor {
    /**
     * Constructor.
     *
     * @param cv - underlying ClassVisitor
     */
    public ReadWriteClassVisitor(ClassVisitor cv) {
        super(cv);
    }

    @Override
    protected MethodVisitor makeMethodVisitor(
        int access,
        String owner,
        String name,
        String desc,
        String signature,
        String[] exceptions,
        MethodVisitor mv) {
        // Only constructors start with PUTFIELD recording off. Before the super or this call the
        // receiver is uninitialized and cannot be passed to recordWrite.
        ReadWriteMethodVisitor methodVisitor =
            new ReadWriteMethodVisitor(
                mv,
                name.equals("<init>"),
                Type.getObjectType(owner));
        // The adapter receives both the instrumenting visitor and the untouched downstream visitor
        // mv.
        return new SkipDiffblueInstrumentationAdapter(methodVisitor, mv);
    }
}
