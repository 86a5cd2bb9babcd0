/*
 * A class writer whose common-superclass computation, which ASM uses when it computes stack map
 * frames, answers from a ClassHierarchy instead of loading classes. If anything fails, it logs the
 * error and answers java/lang/Object.
 */
package com.zalviren.cover.ris.filter;

import com.zalviren.cover.ris.runtime.classfile.ClassHierarchy;
import com.zalviren.cover.ris.runtime.classfile.ClassKey;
import com.zalviren.cover.ris.runtime.classfile.ClassMetadata;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;

import javax.annotation.Nullable;

public final class ShadowClassWriter extends ClassWriter {
    @Nullable
    private final ClassLoader classLoader;
    private final ClassHierarchy typeHierarchy;

    public ShadowClassWriter(@Nullable ClassLoader classLoader, ClassHierarchy typeHierarchy, ClassReader klass, final int flags) {
        super(klass, flags);
        this.classLoader = classLoader;
        this.typeHierarchy = typeHierarchy;
    }

    /**
     * If either type is assignable to the other, the more general one is returned. If either is an
     * interface, the answer is java/lang/Object. Otherwise y's superclass chain is walked until x
     * is assignable to one of its members. For ArrayList and LinkedList, AbstractSequentialList
     * fails and AbstractList is returned.
     */
    @Override
    protected final String getCommonSuperClass(final String xname, final String yname) {
        try {
            ClassKey x = ClassKey.resolve(xname, this.classLoader);
            ClassKey y = ClassKey.resolve(yname, this.classLoader);

            if (this.typeHierarchy.isAssignable(x, y)) {
                return y.name;
            }

            if (this.typeHierarchy.isAssignable(y, x)) {
                return x.name;
            }

            ClassMetadata mx = this.typeHierarchy.getMetadata(x);
            ClassMetadata my = this.typeHierarchy.getMetadata(y);

            if (mx.isInterface() || my.isInterface()) {
                return "java/lang/Object";
            }

            while (my.superName != null) {
                y = ClassKey.resolve(my.superName, this.classLoader);
                if (this.typeHierarchy.isAssignable(x, y)) {
                    return y.name;
                }
                my = this.typeHierarchy.getMetadata(y);
            }

            return "java/lang/Object";
        } catch (Exception e) {
            Logger2.warn("guessing jlo as common superclass for '%s' and '%s': %s",
                    ValueFormatter.toBinaryName(xname),
                    ValueFormatter.toBinaryName(yname),
                    e);
            return "java/lang/Object";
        }
    }

    /**
     * The overridden getCommonSuperClass above never calls this, so reaching it means some other
     * ClassWriter path asked for a loader.
     */
    @Override
    protected final ClassLoader getClassLoader() {
        throw new AssertionError("This should be unreachable!");
    }
}
