/*
 * Wraps each input produced by the parent value input source so that it carries the configured
 * attribute. generateInputs first takes the parent's list and then maps each test through
 * wrapResult, so the order of the list is kept. For a SpringMockBeanAttribute, a deep copy of the
 * test gets an attribute built by the factory from the tested method's defining type, and the copy
 * is then executed. If the factory throws BaseException, the copy keeps the plain attribute and
 * records the error's message as its incompleteness reason. Any other attribute is placed in a new
 * Tir that is not executed here.
 */
package com.zalviren.fuzztest.generation3;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.fuzztest.generation2.ValueInputSource;
import com.zalviren.fuzztest.generation2.TestGenerationUtils;
import com.zalviren.fuzztest.generation2.TestInputSource;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Test input source that attaches the configured attribute to each generated input. Spring mock bean attributes
 * are turned into steps by the attribute factory.
 */
public final class ResultMapper extends ValueInputSource implements TestInputSource {
    private final Attribute attribute;
    /**
     * Nullable, but it is dereferenced on the SpringMockBeanAttribute path, so it must be set
     * whenever the attribute is of that type.
     */
    private final AttributeFactory factory;

    /**
     * Passed to the factory as its filter, always called with false as the second argument.
     */
    private final ExpressionPredicate predicate;

    public ResultMapper(int causalDepth,
                        CandidateProvider candidateProvider,
                        ClassLoaderProvider classLoaderProvider,
                        Attribute attribute,
                        @Nullable AttributeFactory factory,
                        ExpressionPredicate predicate,
                        ValueProvider valueProvider,
                        FactoryMethodProvider packageResolver,
                        StackTraceFilter stackTraceFilter,
                        boolean producerIsMap) {
        super(causalDepth, candidateProvider, classLoaderProvider, valueProvider, packageResolver, stackTraceFilter);
        this.attribute = attribute;
        this.factory = factory;
        this.predicate = predicate;
    }

    private Tir wrapResult(Tir base) {
        Tir result;
        // The runtime type of the attribute alone decides the path; the factory and predicate are
        // used only on the Spring branch.
        if (this.attribute instanceof SpringMockBeanAttribute) {
            result = generateWithFallback(base, (SpringMockBeanAttribute) this.attribute);
        } else {
            // Reuses the base's steps, act steps, tested-method type, type factory and
            // incompleteness reason under a fresh GenerationContext, with the new attribute.
            result = new Tir(
                new GenerationContext(),
                this.attribute,
                base.getStepList().getSteps(),
                base.getActSteps(),
                base.getMutType(),
                base.getTypeFactory(),
                base.getIncompletenessReason(),
                false,
                false
            );
        }
        return result;
    }

    private Tir generateWithFallback(Tir base,
                                     SpringMockBeanAttribute attribute) {
        // setDiAttribute and withIncompletenessReason below act on the copy returned by deepCopy,
        // not on base.
        Tir result = base.deepCopy();

        try {
            result.setDiAttribute(this.factory.transform(
                base.getMutType().getDefiningType(),
                attribute,
                c -> this.predicate.test(c, false)
            ));
        } catch (BaseException e) {
            // Fallback path: the test still gets the original attribute, and the exception's
            // message becomes its incompleteness reason instead of failing the whole input list.
            result.setDiAttribute(attribute);
            result.withIncompletenessReason(e.getBaseMessage());
        }

        // Runs after either branch, so tests on the fallback path are executed as well.
        TestGenerationUtils.executeAll(result);

        return result;
    }

    @Override
    public final List<Tir> generateInputs(final ReplacementPair replacement,
                                          int argumentIndex) {
        return super.generateInputs(replacement, argumentIndex).stream()
            .map(this::wrapResult)
            .collect(Collectors.<Tir>toList());
    }
}
