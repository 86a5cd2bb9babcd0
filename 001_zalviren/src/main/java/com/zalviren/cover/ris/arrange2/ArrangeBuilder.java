/*
 * Collects, for every node reachable from a recorded step graph, the type bound and method
 * environment needed to arrange a test. arrange walks the graph's steps in order. Each Call is
 * resolved to an Environment and checked for arity and package visibility. Its target and operands
 * are then explored through addActionStep, which dispatches on node kind and recurses into
 * constructor operands, array parts, object operands and the results of rule stubs. All results
 * accumulate in one ArrangeValues owned by the builder. Calls met during that recursion are not
 * explored; they only get entries when they appear as steps of the graph themselves.
 */
package com.zalviren.cover.ris.arrange2;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.trace.UnknownTag;
import com.zalviren.cover.ris.transform.shadow.StepResolver;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Dependency2;
import com.zalviren.cover.ris.stubbing.actions.DoNothingAction;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.stubbing.actions.Trigger;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Argument;
import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Operation;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.extract.step.nodes.Variable;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.lang.reflect.Executable;
import java.util.List;

public class ArrangeBuilder {
    private final ClassLoaderProvider typeSystem;
    /**
     * Created once in the constructor and never reset, so repeated arrange calls add to and return
     * the same instance.
     */
    private final ArrangeValues values;
    private final StepResolver resolver;
    private final ClassInfoIndex classInfoIndex;
    /**
     * The package in which selected methods must be visible.
     */
    private final String packageName;

    public ArrangeBuilder(
            ClassLoaderProvider typeSystem, StepResolver resolver, ClassInfoIndex classInfoIndex, String packageName) {
        this.typeSystem = typeSystem;
        this.values = new ArrangeValues();
        this.resolver = resolver;
        this.classInfoIndex = classInfoIndex;
        this.packageName = packageName;
    }

    /**
     * Steps are handled in the graph's order; a failing check throws at that step and leaves the
     * entries of earlier steps in values.
     */
    public final ArrangeValues arrange(StepGraph graph) {
        for (Operation step : graph.getStepsInOrder()) {
            if (step instanceof Call) {
                Call call = (Call) step;

                Environment env = resolver.resolveExecutable(call);
                values.calls.put(call, env);

                Class<?>[] parameterBounds = env.getParameters();
                // For example a call recorded with 2 operands against a method with 3 parameters
                // fails here, before any bound is recorded for that call.
                if (parameterBounds.length != call.operands.length) {
                    throw new RuntimeException(String.format("Recorded call to '%s' had %d arguments," +
                                    " but method signature has %d parameters",
                            call.method.toSignatureString(), call.operands.length,
                            parameterBounds.length));
                }

                Executable executable = env.getExecutable();
                // Compared by reference: the lookup must yield this very Executable for the
                // package, otherwise the call is rejected with an AssertionError even when
                // assertions are disabled.
                if (ReflectionUtils.findExecutable(classInfoIndex, executable, packageName) != executable) {
                    throw new AssertionError(String.format(
                            "Method '%s' selected for the arrange section but is not " +
                            "visible in package '%s'", env, packageName));
                }

                // Add the enclosing call.
                values.bounds.put(call, resolver.resolveType(call));

                // Explore the step tree to add any previously unexplored actions.

                // Explore the owner (if there is one)
                if (call.target != null) addActionStep(call.target);

                // Explore the arguments
                for (int i = 0; i < call.operands.length; ++i)
                    addActionStep(call.operands[i]);

            } else {
                // Every non-Call step is treated as an Invoke; with assertions off, another kind
                // fails with a ClassCastException on the cast below.
                assert step instanceof Invoke
                        : String.format("Expected %s instanceof PutFieldInitStep",
                        step);
                Invoke assignment = (Invoke) step;
                // A null target is skipped, but the assigned value is explored in every case.
                if (assignment.target != null)
                    addActionStep(assignment.target);
                addActionStep(assignment.value);
            }
        }
        return values;
    }


    /**
     * Records the declaration's bound, then explores every operand; unlike rules and references
     * there is no check for an earlier visit, so a shared node is resolved again.
     */
    private void addConstructorStep(Declaration cgen) {
        values.bounds.put(cgen, resolver.resolveType(cgen));
        for (Node2 argument : cgen.operands)
            addActionStep(argument);
    }

    private void addArrayPutStep(Alternation agen) {
        values.bounds.put(agen, resolver.resolveType(agen));
        addActionStep(agen.first);
        addActionStep(agen.second);
    }

    /**
     * Receives the resolver from addActionStep, which passes the field. Map.put returns the
     * previous bound, so a second visit still replaces the stored bound with a fresh one, but
     * stops before the operands are explored again, which keeps cycles through references finite.
     */
    private void addObjectStep(StepResolver resolver, Reference ogen) {
        Bound bound = resolver.resolveType(ogen);
        Bound collision = values.bounds.put(ogen, bound);
        if (collision != null) {
            // already present, "should be" visited
            return;
        }

        for (Node2 argument : ogen.operands) {
            // each constructor argument is expected to be null or of a specific type
            assert (argument instanceof Reference
                    || argument instanceof Rule
                    || argument instanceof Assignment2
                    || !(argument.tag instanceof UnknownTag)) :
                    String.format(
                            "Expected %s has null value or specific type", argument);
            addActionStep(argument);
        }
    }

    private void addRuleStep(Rule ogen) {
        // avoid infinite recursion
        if (values.bounds.containsKey(ogen)) {
            return;
        }
        // The bound is stored before the stubs are explored, so a stub result that leads back to
        // this rule returns at the check above.
        Bound ogenBound = resolver.resolveType(ogen);
        values.bounds.put(ogen, ogenBound);

        for (Condition methodStub : ogen.getMethodStubs()) {
            NameAndDescriptor member = methodStub.method.toNameAndDescriptor();
            // Each stub's method is looked up by name and descriptor on the rule's resolved bound,
            // with an empty list as the last argument, and the environment is keyed by the stub.
            Environment environment = typeSystem.resolveMethod(ogenBound, member.name, member.descriptor, List.of());
            values.conditionEnvironments.put(methodStub, environment);

            for (Requirement requirement : methodStub.getActions()) {
                // DoNothingAction entries carry no result node and add nothing; every other
                // action's result is explored recursively.
                if (!(requirement instanceof DoNothingAction)) {
                    assert requirement instanceof Dependency2
                            || requirement instanceof Trigger : String.format(
                            "Expected %s instanceof ActionReturn or ActionThrow",
                            requirement);
                    Node2 generator = requirement.getResult();
                    assert generator != null : "ActionThrow and ActionReturn should contain non null step";
                    addActionStep(generator);
                }
            }
        }
    }

    /**
     * Dispatches on the node's runtime kind. Rule is tested before Reference, so a node matching
     * both is handled as a rule; nested Calls get no entry here.
     */
    private void addActionStep(Node2 generator) {
        if (generator instanceof Declaration) {
            addConstructorStep(((Declaration) generator));
        } else if (generator instanceof Alternation) {
            addArrayPutStep((Alternation) generator);
        } else if (generator instanceof Rule) {
            addRuleStep((Rule) generator);
        } else if (generator instanceof Reference) {
            addObjectStep(resolver, (Reference) generator);
        } else if (generator instanceof Call) {
            // Calls are not explored here
        } else {
            // Remaining kinds are leaves: only their own bound is recorded, with no recursion.
            values.bounds.put(generator, resolver.resolveType(generator));
            assert (generator instanceof Assignment2
                    || generator instanceof Literal
                    || generator instanceof Argument
                    || generator instanceof Variable) : String.format(
                    "Expected %s instance of UndefinedInitStep, " +
                            "LiteralInitStep, " +
                            "ClassInitStep, or " +
                            "GetStaticFieldInitStep",
                    generator);
        }
    }


}
