package com.zalviren.cover.commons.files;

import com.zalviren.assertion.generator.core.Observation;
import com.zalviren.cover.commons.reflect.ReflectionMembers;
import com.zalviren.symbolic.effects.EffectRule;
import com.zalviren.tir.CodeGenerator;
import com.zalviren.tir.tree.nodes.Expression;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.refs.TypeRef;

/**
 * A rule asserting that an observed string matches its expected value (moved out of
 * {@link FileDiagnostics}, which declared it).
 */
public class StringValueRule implements EffectRule {

    @SuppressWarnings("checkstyle:FinalParameters")
    @Override
    public com.zalviren.assertion.generator.core.AssertionResult convert(
            final TypeRef classpath,
            Observation diagnostic
    ) {
        // Only String values produce an assertion; any other value, including null, yields none.
        if (!(diagnostic.getValue() instanceof String)) {
            return com.zalviren.assertion.generator.core.AssertionResult.none();
        }

        CodeGenerator wgen = CodeGenerator.create(classpath);
        Expression expected = diagnostic.getExpression();
        // The cast to String is added only when requiresCast reports it for the observed type;
        // otherwise the expression is used unchanged.
        if (ReflectionMembers.requiresCast(TypeInfoFactory.resolve(
                diagnostic.getType()))) {
            // Cast the expression to String where its type requires it.
            expected = wgen.cast(TypeInfoFactory.fromClass(String.class),
                    diagnostic.getExpression());
        }
        // The observed value is embedded as a literal and compared against the observation's
        // expression in the generated code.
        Expression actual = wgen.literal(String.class, diagnostic.getValue());

        wgen.assertEquals(actual, expected, "The actual string must match the expected one.");

        return com.zalviren.assertion.generator.core.AssertionResult.of(wgen.build());
    }
}
