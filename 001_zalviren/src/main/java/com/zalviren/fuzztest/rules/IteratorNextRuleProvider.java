package com.zalviren.fuzztest.rules;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.fuzztest.generators.AbstractGenerator;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.fuzztest.generators.SizedSpec;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Generator providing a rule for resolving calls to a {@code next()} method without parameters.
 */
public final class IteratorNextRuleProvider extends AbstractGenerator {

    /**
     * Constructs a provider of a rule resolving calls to a {@code next()} method by mocking the
     * call to return true twice and then false.
     *
     * @param tirContext The {@link ClassLoaderProvider} to retrieve Classes from.
     * @param classInfoIndex The {@link ClassInfoIndex} to retrieve Class details from.
     * @param memberProvider the {@link MemberProvider} to retrieve methods and fields from classes.
     */
    public IteratorNextRuleProvider(
            ClassLoaderProvider tirContext,
            ClassInfoIndex classInfoIndex,
            MemberProvider memberProvider) {
        // The same value, 10, is used as the rank of the provider returned by generate.
        super(tirContext, classInfoIndex, memberProvider, 10);
    }

    /**
     * Checks that the request meets the criteria for the rule and, if so, mocks the call on the
     * receiver.
     *
     * @param receiver the {@link Step} to call {@code next()} upon
     * @param receiverInterface the {@link Environment} describing the called method
     * @param request the request where the value was requested.
     * @return the mocked call, or an empty list if the request is not handled
     */
    @Override
    public final List<RankedProvider> provide(
            Step receiver, Environment receiverInterface, SizedSpec request) {
        // the method should be 'next', return a boolean and take no parameters
        if (receiverInterface.getMethodName().equals("next")
                && ((Method) receiverInterface.getExecutable()).getReturnType() == boolean.class
                && receiverInterface.getParameters().length == 0) {
            TestTirBuilder builder = TestTirBuilder.create(this.context);
            ArgumentFlags resolvedMethod = ArgumentFlags.fromTypeToken(receiverInterface);
            // The order of the answers matters: a loop like while (x.next()) runs its body twice,
            // then stops on the third call.
            List<MockAction> mockActions =
                    Arrays.asList(
                            new ReturnValueAction(builder.immediate(true)),
                            new ReturnValueAction(builder.immediate(true)),
                            new ReturnValueAction(builder.immediate(false)));
            // The argument list is empty because the matched method takes no parameters.
            MockInstanceMethodTerm mock =
                    builder.mockInstanceMethod(
                            resolvedMethod,
                            receiver,
                            Collections.emptyList(),
                            mockActions);
            return Collections.singletonList(
                    new RankedProvider(builder.buildBlockResult(mock), 10, this));
        }
        // Any other method, including a next() that takes parameters or does not return boolean,
        // gets no provider.
        return Collections.emptyList();
    }
}
