package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.symbolic.opcodes.ProvenanceHandler;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.utils.TirRewriter;

import org.slf4j.Logger;

/**
 * Rewrites instance method calls so that the receiver is one on which the
 * called method can be found, unwrapping or adding casts as needed.
 */
public class ForbiddenCallRewriter implements ProvenanceHandler {
    private static final Logger logger = LogSupport.getLogger(ForbiddenCallRewriter.class);

    public static ForbiddenCallRewriter create() {
        return new ForbiddenCallRewriter();
    }

    private ForbiddenCallRewriter() {
    }

    @Override
    public final Tir transform(Tir tir) {
        return TirRewriter.rewrite(tir, new ExpressionRewriter());
    }

    /**
     * Checks whether the method described by {@code input} can be found on
     * the declaring class of {@code target}. A policy refusal is rethrown.
     *
     * @param target bound whose declaring class is searched
     * @param input  name and parameter types of the method
     * @return {@code true} if the method was found
     */
    private static boolean checkAccess(Bound target, Environment input) {
        // Only whether the lookup throws matters; the method found is discarded.
        try {
            ReflectionUtils2.findMethodOrThrow(
                target.getRawClass(), input.getMethodName(),
                input.getParameters());
        } catch (ForbiddenByPolicyException ex) {
            // A policy refusal must not be taken for "not found", so it propagates and aborts the
            // rewrite.
            throw ex;
        } catch (Exception ex) {
            return false; // method not invocable
        }
        return true;
    }

    /**
     * Gives the same result as checkAccess.
     */
    static boolean isAllowed(Bound target, Environment input) {
        return checkAccess(target, input);
    }

    static final class ExpressionRewriter extends TirRewriter.Rewriter {
        private ExpressionRewriter() {
        }

        @Override
        public final Step rewrite(InstanceMethodExpression expression) {
            Environment input = expression.getEnvironment();
            Step receiver = expression.getReceiver();

            // unwrap casts while the operand still allows the method
            while (receiver instanceof CastExpression2) {
                // Peels casts while the operand's bound still offers the method; the cast whose
                // operand does not is kept as receiver.
                Step operand = ((CastExpression2) receiver).getOperand();
                if (operand == null) {
                    receiver = expression;
                    break;
                }
                if (!checkAccess(operand.getType().toRuntimeType(), input)) {
                    break;
                }
                receiver = operand;
            }

            receiver = lookup(receiver);
            // No replacement receiver: the original call is returned unchanged.
            if (receiver == null) {
                return expression;
            }

            // if the method is not accessible on the receiver's bound,
            // cast the receiver to the owner type
            if (!isAllowed(receiver.getType().toRuntimeType(), input)) {
                // Wraps the receiver in a call built for the owner type's name, then visits it so
                // the new step is rewritten too.
                receiver = register(getBuilder().cast(input.getOwnerType().toTypeTerm(), receiver));
            }

            // rebuild the call on the chosen receiver
            return getBuilder().invokeInstance(
                receiver.getType(),
                input.getMethodName(), expression.getMethod().getAsmDescriptor(),
                receiver,
                lookupArray(expression.getArguments()));
        }

        @Override
        public final Object visit(InstanceMethodExpression expression) {
            return rewrite(expression);
        }
    }
}
