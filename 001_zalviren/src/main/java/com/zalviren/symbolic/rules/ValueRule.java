/*
 * Declares a rule for calls whose result is described by a constraint set. matches picks the
 * calls, evaluate maps the arguments to a Provenance, and apply returns a set instead of updating
 * one. The static helper lets rules test a class named in a signature against a library type.
 */
package com.zalviren.symbolic.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.List;

public interface ValueRule {

    public boolean matches(MethodSignature signature);
    public Provenance evaluate(List<? extends Provenance> args);
    public ConstraintSet apply(ConstraintSet cs, MethodSignature methodSignature, List<? extends Provenance> args);

    // A class that cannot be loaded, or a null name, counts as not assignable
    static boolean isAssignable(ClassLoader classLoader, Class<?> type, String testClassName){
        try {
            // A null loader also ends in the caught NullPointerException, so the result is false
            // in that case too.
            Class<?> clazz = classLoader.loadClass(testClassName);
            return type.isAssignableFrom(clazz);
        }
        catch(ClassNotFoundException | NullPointerException e) {
            return false;
        }
    }
}
