package com.zalviren.classinfo.visibility;

import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Stores the relevant information from either the {@link ClassNode} or {@link InnerClassNode} instance from ASM.
 */
public final class OuterClassInfo {
    @Nullable
    public final String outerClassName;
    public final int accessFlags;

    /**
     * Convenience method to extract the relevant information (even) from classes that are not inner classes. Takes
     * the {@link com.zalviren.shaded.org.objectweb.asm.tree.ClassNode#innerClasses} field into consideration in case
     * the class is an inner class, otherwise a sensible default is returned.
     *
     * @param node A fully populated class node.
     * @return Returns the relevant information extracted from the given class.
     */
    public static OuterClassInfo fromClass(ClassNode node) {
        // The InnerClasses attribute can also list other nested classes that this class refers to,
        // so only the entry that names this class itself describes it.
        final Predicate<InnerClassNode> isClass = innerClassNode -> innerClassNode.name.equals(node.name);
        if (node.innerClasses == null) {
            return fromTopLevel(node);
        }
        // With no matching entry the class is treated as top level: there is no outer name and the
        // class's own access flags are used.
        return node.innerClasses.stream().filter(isClass).findFirst().map(OuterClassInfo::fromInnerClass)
                .orElse(fromTopLevel(node));
    }

    private OuterClassInfo(@Nullable String outerClassName, int accessFlags) {
        this.outerClassName = outerClassName;
        // Only the low 16 bits are kept, the width of class-file access flags; ASM pseudo flags
        // above that range are dropped.
        this.accessFlags = accessFlags & 0xFFFF;
    }

    /**
     * Extracts the relevant information from a class that is known to be an inner class.
     *
     * @param n The inner class node.
     * @return Returns the relevant information from the inner class node.
     */
    public static OuterClassInfo fromInnerClass(InnerClassNode n) {
        // The outer name is null for local and anonymous classes.
        if (n.outerName == null) {
            // An inner class entry without an outer class name gets a placeholder name.
            return new OuterClassInfo("<unreachable>", n.access);
        } else {
            return new OuterClassInfo(n.outerName, n.access);
        }
    }

    private static OuterClassInfo fromTopLevel(ClassNode node) {
        return new OuterClassInfo(null, node.access);
    }
}
