package com.zalviren.cover.instrumentation.coverage;

import org.objectweb.asm.MethodVisitor;

/**
 * Cleanup pass during instrumentation.
 * Removes the marker method calls that {@link FrameLabellingMethodVisitor} uses to tag frames beginning with a
 * new instruction, passing every other method call through unchanged.
 */
public class CleanupMethodVisitor extends MethodVisitor {

    /**
     * Basic constructor.
     * @param api the ASM API version implemented by this visitor.
     * @param methodVisitor the method visitor to delegate to.
     */
    public CleanupMethodVisitor(final int api, final MethodVisitor methodVisitor) {
        super(api, methodVisitor);
    }

    @Override
    public void visitMethodInsn(
            final int opcode,
            final String owner,
            final String name,
            final String descriptor,
            final boolean isInterface) {
        // We need to remove the marker call to avoid messing up the frame processing.
        if (!FrameLabellingMethodVisitor.isFrameBeginningWithNewInstructionMarker(owner, name, descriptor)) {
            // Only the marker call is dropped. It is never passed to super, so it does not reach
            // the output, and every other call is forwarded unchanged.
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }

}
