/*
 * Declares a rule for calls that update a constraint set in place. matches picks the calls,
 * evaluate maps the call arguments to a Provenance, and apply changes the given set and returns
 * nothing.
 */
package com.zalviren.symbolic.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.List;

public interface MethodRule {

    public boolean matches(MethodSignature signature);
    public Provenance evaluate(List<? extends Provenance> args);
    public void apply(ConstraintSet cs, MethodSignature methodSignature, List<? extends Provenance> args);

}
