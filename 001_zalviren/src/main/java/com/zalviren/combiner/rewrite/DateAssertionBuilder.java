/*
 * Produces a regression assertion for Date values by formatting the captured date during
 * generation and emitting test steps that reformat the variable at test run time with the same
 * pattern. generateTests rejects any task whose object is not a Date. For a Date, it records steps
 * on a TestTirBuilder: a literal expected string, construction of a SimpleDateFormat, a call to
 * format on the task variable, and an assertEquals between the two. The static name helpers do not
 * depend on generateTests or on each other's state.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAssertionBuilder implements AssertionStrategy
{
    private static Name buildQualifiedName(
        final AST ast, final String[] tokens)
    {
        // An empty token array has no first segment to start the name from, so it is rejected.
        if (tokens.length == 0)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            // Names nest to the left, so "a.b.c" becomes QualifiedName(QualifiedName(a, b), c).
            Name tree = ast.newSimpleName(tokens[0]);
            for (int i = 1; i < tokens.length; ++i)
            {
                tree = ast.newQualifiedName(
                    tree, ast.newSimpleName(tokens[i]));
            }
            return tree;
        }
    }

    public static Name qualifiedNameOf(final AST ast, final String name)
    {
        return buildQualifiedName(
            ast, name.split("\\."));
    }

    public static String joinWithDot(final String pkg, final String cls)
    {
        // For example, (null, "Foo") gives "Foo" and ("com.x", "Foo") gives "com.x.Foo".
        return pkg == null || pkg.isEmpty() ? cls : pkg + '.' + cls;
    }

    @Override
    public GenerationDecision generateTests(
        final ClassLoaderProvider clProvider,
        final GenerationTask task)
    {
        if (task.getObject() == null || !(task.getObject() instanceof Date))
        {
            return GenerationDecision.reject();
        }
        else
        {
            final Date dateValue = (Date)task.getObject();
            final TestTirBuilder builder = TestTirBuilder.create(clProvider);
            // The expected text is formatted now, from the captured value, and embedded in the
            // test as a literal.
            final ImmediateExpression expectedDate =
                builder.immediate(
                    new SimpleDateFormat("yyyy-MM-dd").format(dateValue));
            final ImmediateExpression dateFormat =
                builder.immediate("yyyy-MM-dd");
            // The descriptor selects the SimpleDateFormat(String) constructor, given the same
            // pattern literal.
            final ActStep dateFormatVar =
                builder.construct(
                    new ClassTypeTerm(SimpleDateFormat.class),
                    "(Ljava/lang/String;)V",
                    dateFormat);
            // The receiver is the formatter built above, and the argument is the task's variable.
            final Step formattedDate =
                builder.invokeInstance(
                        new ClassTypeTerm(SimpleDateFormat.class),
                        "format",
                        "(Ljava/util/Date;)Ljava/lang/String;",
                        dateFormatVar,
                        task.getVariable());
            builder.assertEquals(expectedDate, formattedDate, "Dates differ.");
            return GenerationDecision.acceptWith(builder.buildBlock());
        }
    }
}
