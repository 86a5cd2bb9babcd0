/*
 * Records a call to a method through its signature, a static flag and the argument Provenances.
 * Here the fields are public and final and the class is not final, while accept is final.
 * Equality, hashing and visiting use all three parts.
 */
package com.zalviren.symbolic.constraints;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MethodCallConstraint implements Effect {

    public final MethodSignature method;
    public final boolean isStatic;
    public final List<? extends Provenance> arguments;

    public MethodCallConstraint(MethodSignature method, boolean isStatic, List<? extends Provenance> arguments) {
        this.method = Objects.requireNonNull(method);
        this.isStatic = isStatic;
        // The list is wrapped read-only, so code reading the public field cannot change it through
        // this view. A null list is not checked separately and fails inside unmodifiableList.
        this.arguments = Collections.unmodifiableList(arguments);
    }

    @Override
    public boolean equals(Object other) {
        if(this == other)
            return true;
        if(!(other instanceof MethodCallConstraint))
            return false;

        MethodCallConstraint that = (MethodCallConstraint) other;

        // The static flag is part of identity, so a static call and an instance call with the same
        // signature and arguments are distinct.
        return this.method.equals(that.method) && this.isStatic == that.isStatic && this.arguments.equals(that.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, isStatic, arguments);
    }

    @Override
    public String toString() {
        // Only the simple class name is printed. For example, a static call to Math.max with
        // arguments a and b prints as "static Math.max(a, b)", and a call with no arguments ends
        // in "()".
        return arguments.isEmpty()
            ? String.format("%s%s.%s()", isStatic ? "static ":"" ,method.getClassNameAsClassName().getSimpleClassName(), method.methodName)
            : String.format(
                "%s%s.%s(%s)",
                isStatic ? "static ":"" ,
                method.getClassNameAsClassName().getSimpleClassName(),
                method.methodName,
                arguments.stream().map(Object::toString).collect(Collectors.joining(", "))
              );
    }

    @Override
    public final <T> T accept(ConstraintVisitor<T> visitor) {
    return visitor.visitMethodCall(this.method, this.isStatic, this.arguments);
  }

}
