/*
 * Routes the class one of two ways, chosen in visit by its version: older than Java 6 sends all
 * later events into a buffering writer whose methods pass through JSR inlining, then visitEnd
 * serializes that buffer and replays it through the saved downstream chain; any other version goes
 * straight through. The replayed class carries version 1.6.
 */
package com.zalviren.cover.instrumentation.upgradeTo16;

import com.zalviren.cover.instrumentation.common.SafeClassWriter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.JSRInlinerAdapter;

/* Raises classes older than Java 6 to the Java 6 class file version. Such
 * classes are first written to an intermediate class writer with JSR/RET
 * subroutines inlined, and the result is then replayed into the original
 * visitor chain at the end of the class.
 */
public final class UpgradeToJava16ClassVisitor extends ClassVisitor {
    /**
     * Both stay null unless visit chose the upgrade path; visitEnd replays only when both are set.
     */
    private ClassWriter upgradingClassWriter = null;
    private ClassVisitor originalChain = null;

    private final ClassLoader underlyingClassLoader;
    /**
     * Used only when reading the buffered bytes back for the replay.
     */
    private final int readerFlags;

    public UpgradeToJava16ClassVisitor(
            final ClassVisitor cv,
            final ClassLoader classLoader,
            final int readerFlags
    ) {
        super(Opcodes.ASM7, cv);
        this.underlyingClassLoader = classLoader;
        this.readerFlags = readerFlags;
    }

    @Override
    public final void visit(
                final int version,
                final int access,
                final String name,
                final String signature,
                final String superName,
                final String[] interfaces
    ) {
        // For example, a V1_5 class takes the upgrade path, while V1_6 or newer falls to default.
        switch(version) {
        case Opcodes.V1_2:
        case Opcodes.V1_3:
        case Opcodes.V1_4:
        case Opcodes.V1_5:
        case Opcodes.V1_1:
            /* Only upgrade versions older than Java 6. */
            this.originalChain = this.cv;
            this.upgradingClassWriter =
                    new SafeClassWriter(this.underlyingClassLoader);
            // Replacing cv makes every later inherited visit call, for fields, methods and
            // visitEnd, go into the buffer instead of the original chain.
            this.cv = new ClassVisitor(Opcodes.ASM7,
                    this.upgradingClassWriter){
                @Override
                public MethodVisitor visitMethod(
                        final int access,
                        final String name,
                        final String desc,
                        final String signature,
                        final String[] exceptions
                ){
                    MethodVisitor mv = super.visitMethod(
                            access,
                            name,
                            desc,
                            signature,
                            exceptions);
                    // The adapter collects the whole method and emits it to mv with subroutines
                    // inlined once the method ends.
                    return new JSRInlinerAdapter(mv, access, name, desc,
                        signature, exceptions);
                }
            };
            // This goes through the new wrapper, so the buffer records version 1.6; the original
            // chain sees nothing until the replay.
            super.visit(Opcodes.V1_6, access, name, signature, superName,
                        interfaces);
            return;

        default:
            // Fields stay null here, so visitEnd only forwards the end event.
            super.visit(
                version,
                access,
                name,
                signature,
                superName,
                interfaces
            );
            return;
        }
    }

    @Override
    public final void visitEnd() {
        // On the upgrade path this completes the buffered class before toByteArray reads it.
        super.visitEnd();

        if(this.upgradingClassWriter != null && this.originalChain != null) {
              ClassReader cr = new ClassReader(
                      this.upgradingClassWriter.toByteArray());
              // The replay drives the original chain from its visit call through its own visitEnd.
              cr.accept(this.originalChain, this.readerFlags);
        }
    }
}
