/*
 * Handles calls to Iterator.next by tracing the iterator back to the Iterable that produced it.
 * matches accepts only the exact next signature. evaluate returns the collection when the receiver
 * came from an iterator() call. apply narrows the constraint set to the collection constraint's
 * entry at position 0.
 */
package com.zalviren.symbolic.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.symbolic.constraints.provenance.InvokeExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.List;

public final class IteratorNextRule implements ValueRule {

    private static String NEXT_METHOD = "java.util.Iterator.next:()Ljava/lang/Object;";
    private static String ITERATOR_METHOD = ".iterator:()Ljava/util/Iterator;";

    private final ClassLoader classLoader;

    public IteratorNextRule(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public final boolean matches(MethodSignature signature) {
        return signature.toSignatureString().equals(NEXT_METHOD);
    }

    @Override
    public final Provenance evaluate(List<? extends Provenance> args) {
        Provenance arg;
        // args[0] is the receiver of next. If that receiver was made by an iterator() call on an
        // Iterable type, that call's first argument, its own receiver, is returned. Any other
        // receiver, or a class that cannot be loaded, gives null.
        if((arg = args.get(0)) instanceof InvokeExpression) {
            MethodSignature invokedSignature = ((InvokeExpression) arg).method;

            if(ValueRule.isAssignable(classLoader, Iterable.class, invokedSignature.className)
                && invokedSignature.toSignatureString().endsWith(ITERATOR_METHOD)) {
                return ((InvokeExpression) arg).arguments.get(0);
            }
        }
        return null;
    }

    @Override
    public final ConstraintSet apply(
            ConstraintSet constraintSet,
            MethodSignature signature,
            List<? extends Provenance> args) {
        return constraintSet.collectionConstraint().constraintAt(0);
    }

}
