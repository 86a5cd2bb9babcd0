package com.zalviren.cover.instrumentation.coverage;

import com.zalviren.cover.instrumentation.common.RegularMethodInstrumentationClassVisitor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.LocalVariablesSorter;
import org.objectweb.asm.commons.TryCatchBlockSorter;

/**
 * <p>
 *     This ASM ClassVisitor adds very simple Coverage instrumentation to each method in the class.
 *     The {@link CoverageMethodVisitor} registers, for each basic block in the method, that that block of code got
 *     hit during execution.
 *
 *     Each method in the class is wrapped in a LocalVariablesSorter so that local variables can be remapped
 *     while instructions are inserted.  Additionally, an AdviceAdapter is used to add method enter instructions;
 *     this in turn relies on the LocalVariablesSorter, so the AdviceAdapter is wrapped around the
 *     LocalVariablesSorter.
 * </p>
 */
public class CoverageClassVisitor extends RegularMethodInstrumentationClassVisitor {

    private BasicBlockLabeller basicBlockLabeller;

    public CoverageClassVisitor(ClassVisitor visitor) {
        super(visitor);
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Each class gets a new labeller. Its class ID and first block ID are fixed when visit()
        // runs.
        this.basicBlockLabeller = new BasicBlockLabeller();
    }

    @Override
    public void visitEnd() {
        // All methods are visited by now, so the whole class's blocks are handed to the runtime in
        // one call.
        basicBlockLabeller.endClass(getClassName());
        super.visitEnd();
    }

    @Override
    protected MethodVisitor makeMethodVisitor(final int access,
                                              final String className,
                                              final String methodName,
                                              final String descriptor,
                                              final String signature,
                                              final String[] exceptions,
                                              final MethodVisitor mv) {
        // Events pass in this order: FrameLabellingMethodVisitor, AdviceAdapter,
        // LocalVariablesSorter, CoverageMethodVisitor, CleanupMethodVisitor, TryCatchBlockSorter,
        // mv.
        final TryCatchBlockSorter tcbs = new TryCatchBlockSorter(mv, access, methodName, descriptor, signature, exceptions);
        // The cleanup pass sits after the coverage visitor. The markers stay visible to coverage
        // and are removed before output.
        final CleanupMethodVisitor cmv = new CleanupMethodVisitor(Opcodes.ASM7, tcbs);
        final CoverageMethodVisitor bmv = new CoverageMethodVisitor(className, methodName, descriptor, cmv, basicBlockLabeller, access);
        final LocalVariablesSorter lmv = new LocalVariablesSorter(access, descriptor, bmv);
        // The coverage visitor sits after the sorter but allocates its new locals through it. The
        // provider must be set before any code is visited.
        bmv.setVariableProvider(lmv);
        final AdviceAdapter wmv = new AdviceAdapter(Opcodes.ASM7, lmv, access, methodName, descriptor) {
            protected void onMethodEnter() {
                // AdviceAdapter decides where method entry is; for constructors that is after the
                // super or this call. The coverage visitor does its entry work there.
                bmv.onMethodEnter();
            }
        };
        // Frame labelling is outermost, so it sees the original instruction stream first.
        return new FrameLabellingMethodVisitor(Opcodes.ASM7, wmv);
    }
}
