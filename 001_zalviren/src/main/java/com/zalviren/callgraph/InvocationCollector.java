package com.zalviren.callgraph;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This visitor iterates over all method invocations in a method body and collects the {@link
 * MethodSignature} representing the target of each invocation. Use {@link
 * InvocationCollector#collectFromClass(ClassNode)} or {@link
 * InvocationCollector#collectFromMethod(MethodNode, ClassNode)} to run it.
 *
 */
public final class InvocationCollector extends MethodVisitor {
    private static final Logger LOGGER = LogSupport.getLogger(InvocationCollector.class);
    private final Set<MethodSignature> invokedMethods = new LinkedHashSet<>();
    private boolean usesInvokeDynamic = false;

    /**
     * Instances are single-use and are only created inside collectFromMethod, so each method
     * starts with an empty set and a false flag.
     */
    private InvocationCollector() {
        super(Opcodes.ASM9);
    }

    /**
     * Visits every method in the given class and collects target methods invoked by method
     * invocations. The return type is a Pair of the set of methods, and a boolean that's true if
     * any invokeDynamic instructions were found in this class.
     *
     * @param classNode the class whose methods are visited.
     * @return a pair containing the set of methods invoked from the given class.
     */
    public static Pair<Set<MethodSignature>, Boolean> collectFromClass(final ClassNode classNode) {
        boolean hasInvokeDynamic = false;
        Set<MethodSignature> referencedMethods = new LinkedHashSet<>();
        // Targets from all methods merge into one ordered set, so a target called from several
        // methods appears once. The flag is true if any method used invokedynamic.
        for (MethodNode methodNode : classNode.methods) {
            Pair<Set<MethodSignature>, Boolean> invoked = collectFromMethod(methodNode, classNode);
            referencedMethods.addAll(invoked.first);
            hasInvokeDynamic |= invoked.second;
        }
        return Pair.of(referencedMethods, hasInvokeDynamic);
    }

    /**
     * Visits a single node and returns all method invocations by this node.
     *
     * @param methodNode A node of a method to visit.
     * @param classNode A class node holding the methodNode that's passed in.
     * @return a pair containing the set of methods invoked from the given method, and whether an
     *     invokedynamic instruction was found; an empty set and false if the method could not be
     *     visited.
     */
    public static Pair<Set<MethodSignature>, Boolean> collectFromMethod(
            final MethodNode methodNode, final ClassNode classNode) {
        try {
            // A fresh collector per method keeps one method's results from leaking into another's.
            InvocationCollector collector = new InvocationCollector();
            methodNode.accept(collector);
            return Pair.of(collector.invokedMethods, collector.usesInvokeDynamic);
        } catch (Exception e) {
            // a method that cannot be visited contributes no invocations
        }
        // Reached only when visiting threw. The method then counts as calling nothing and not
        // using invokedynamic.
        return Pair.of(Collections.emptySet(), false);
    }

    @Override
    public final void visitMethodInsn(
            final int opcode,
            final String owner,
            final String name,
            final String descriptor,
            final boolean isInterface) {
        // All four ordinary call opcodes are recorded. Invokedynamic does not arrive here but in
        // visitInvokeDynamicInsn.
        switch (opcode) {
            case Opcodes.INVOKEVIRTUAL:
            case Opcodes.INVOKESPECIAL:
            case Opcodes.INVOKESTATIC:
            case Opcodes.INVOKEINTERFACE:
                // ASM gives the owner in slash-separated internal form, and it is converted before
                // the signature is built.
                invokedMethods.add(
                        MethodSignature.of(ClassNames.toDottedName(owner), name, descriptor));
        }
    }

    @Override
    public final void visitInvokeDynamicInsn(
            final String name,
            final String descriptor,
            final Handle bootstrapMethodHandle,
            final Object... arguments) {
        // Only the fact is kept. Bootstrap methods and their arguments are never added to
        // invokedMethods.
        usesInvokeDynamic = true;
    }
}
