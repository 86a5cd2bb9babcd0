/*
 * Represents the test's own instance as a leaf step typed as the forward-declared test class. It
 * has no children, visitors receive it directly, and any two ThisTerm objects match each other.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

public final class ThisTerm extends Step
{
    public ThisTerm()
    {
        super(StepKind.thisExpr, TestClassForwardDeclaration.classInfo);
    }

    @Override
    public final Step[] children()
    {
        return new Step[0];
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public final boolean matches(Object o, EqualityChecker checker)
    {
        if(o == this)
        {
            return true;
        }
        if(o == null)
        {
            return false;
        }
        if(this.getClass() != o.getClass())
        {
            return false;
        }
        return true;
    }

    @Override
    public final String toString()
    {
        // Output is the prefix from Step followed by the word "this".
        final StringBuilder sb = new StringBuilder();
        appendPrefix(sb);
        sb.append("this");
        return sb.toString();
    }
}
