/*
 * Handles List.get(int) calls on types assignable to List. evaluate gives the list receiver, and
 * apply narrows the constraint set to the element at the requested index. The index must be a
 * constant, otherwise apply returns null.
 */
package com.zalviren.symbolic.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.List;

public class ListGetRule implements ValueRule {

    private final ClassLoader classLoader;

    public ListGetRule(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public final boolean matches(MethodSignature signature) {
        if(!ValueRule.isAssignable(classLoader, List.class, signature.className)) {
            return false;
        }

        return signature.toSignatureString().endsWith(".get:(I)Ljava/lang/Object;");
    }

    @Override
    public final Provenance evaluate(List<? extends Provenance> args) {
        return args.get(0);
    }

    @Override
    public final ConstraintSet apply( ConstraintSet cs, MethodSignature signature, List<? extends Provenance> args) {
        Provenance arg;
        // args[1] is the index argument. A non-constant index gives null, because no single
        // element can be chosen. A call such as get(2) returns the element constraint for index 2.
        if(!((arg = args.get(1)) instanceof ConstantExpression)) {
            return null;
        }

        Object index = (((ConstantExpression) arg).value);
        // This check runs only when assertions are enabled. Without them, a non-Integer constant
        // fails at the cast with a ClassCastException.
        assert index instanceof Integer : String.format("Expected %s instanceof Integer", index);
        return cs.elementConstraint((Integer) index);
    }
}
