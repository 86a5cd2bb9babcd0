/*
 * Declares one callback for each constraint kind, and each callback takes the unpacked fields of
 * its constraint. A caller gets a result of type T by passing a visitor to a constraint's accept
 * method, with no need to test the constraint's class.
 */
package com.zalviren.symbolic.constraints;

import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.List;

public interface ConstraintVisitor<T> {


    public T visitInvokeDynamic(InvokeDynamicInsnNode node, List<? extends Provenance> args);

    public T visitMethodCall(MethodSignature method, boolean isStatic, List<? extends Provenance> arguments);

    /**
     * target can be null here, because FieldAssignConstraint accepts a missing receiver and passes
     * it on unchanged.
     */
    public T visitFieldAssign(Provenance target, FieldReference field, Provenance value);

    public T visitArrayStore(Provenance array, Provenance index, Provenance value);

    public T visitInstanceOf(Provenance expression, String typeName);

    public T visitComparison(Provenance left, Provenance right, MethodInvoker.Result comparison);

}
