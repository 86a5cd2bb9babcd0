/*
 * Rebuilds a TIR, or a block of steps, by sending each step through a Rewriter visitor that
 * recreates it with a fresh TestTirBuilder. Operands are resolved through a shared map from
 * original steps to their rewritten forms, held in a RewriteState that rewriteAll binds to the
 * rewriter, so steps must arrive with operands before their users or lookups return null. After
 * rewriting, the steps come back in input order unless the rewriter registered extra steps; then
 * they are reordered by dependencies and original positions through a priority queue ordered by
 * DependencyComparator. Subclasses change the output by overriding visit methods and calling
 * register for steps they add.
 */
package com.zalviren.tir.utils;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.ThisTerm;
import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcherVisitor;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.MockActionVisitor;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.steps.base.stubbing.ValueArgument;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.SpyInstanceTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.reflection.ReflectiveConstructorCall;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

public final class TirRewriter {
    static {
        LogSupport.getLogger(TirRewriter.class);
    }

    /** Wrapper for all data that gets passed around while rewriting a TIR step. */
    static final class RewriteState {
        /** A mapping of original statements to their rewritten versions. */
        private final Map<Step, Step> replacements = new LinkedHashMap<Step, Step>();

        /** Builder to use for creating the rewritten TIR. */
        private final TestTirBuilder builder;

        /** Whether rewritten steps substitute for their originals. */
        private final boolean substituteNodes;

        /**
         * One state serves a whole rewrite: rewriteAll and register write its replacement map, and
         * lookup reads it.
         */
        RewriteState(TestTirBuilder builder, boolean substituteNodes) {
            this.builder = builder;
            this.substituteNodes = substituteNodes;
        }
    }

    /**
     * The steps are rewritten, then the TIR is rebuilt around them with a copy of the class info.
     * Act steps are then mapped through the replacements. An act step that was not
     * rewritten becomes null in the list, and one rewritten to a non-ActStep throws
     * ClassCastException.
     */
    public static Tir rewrite(Tir input, Rewriter rewriter) {
        // The type factory doubles as the class loader provider for both the new builder and the
        // rebuilt TIR.
        ClassLoaderProvider classLoader = input.getTypeFactory();
        TestTirBuilder builder = TestTirBuilder.create(classLoader);

        // A full TIR rewrite always lets rewritten steps substitute for their originals; only
        // rewriteGraph lets the caller choose.
        RewriteState state = new RewriteState(builder, true); // substituteNodes=TRUE
        // Only the top-level step list is rewritten; the act steps are resolved afterwards from
        // the map this call fills.
        List<Step> steps = rewriteAll(input.getStepList().getSteps(), rewriter, state);
        // The class info (fields and class annotations) is copied; the DI attribute, the method
        // under test and the flags are taken over.
        Tir tir = new Tir(
                new GenerationContext(input.getClassInfo()),
                input.getDiAttribute(),
                steps,
                input.getActSteps()
                .stream()
                .map(t -> (ActStep) state.replacements.get(t))
                .collect(Collectors.toList()),
                input.getMutType(),
                classLoader,
                input.getIncompletenessReason(),
                input.isInvarianceAsserted(),
                input.isSkeleton());
        return tir;
    }

    /**
     * Rewrites the steps of a block and resolves its result through the same map, returning a new
     * block built from a fresh builder.
     */
    public static BlockResult rewriteGraph(
            BlockResult input, ClassLoaderProvider classLoader, Rewriter rewriter,
            boolean substituteNodes) {
        TestTirBuilder builder = TestTirBuilder.create(classLoader);
        RewriteState state = new RewriteState(builder, substituteNodes);

        // The new builder is asked for the input block's dependencies before rewriting, with a
        // callback that returns an empty list for every call.
        builder.findDependencies(input, (b, s) -> Collections.emptyList());

        // Java evaluates arguments left to right, so rewriteAll binds the state and fills the map
        // before lookup reads the result; reversing them would look up in an unbound or stale
        // state. A result that is not among the steps comes back null.
        return new BlockResult(
                rewriteAll(input.getSteps(), rewriter, state), rewriter.lookup(input.getResult()));
    }

    /**
     * Iterate over all the input steps and rewrite them with the given rewriter.
     *
     * <p>The rewritten steps will preserve the attributes set on the original. The returned steps
     * are sorted in dependency order before being returned.
     */
    private static List<Step> rewriteAll(List<Step> input, Rewriter rewriter,
            RewriteState state) {
        // The rewriter keeps only the latest state, so one Rewriter instance carries one rewrite
        // at a time.
        rewriter.state = state;

        // Steps are visited in input order, so each operand must already be in the map when its
        // user is visited.
        for (Step original : input) {
            // A visit that returns something other than a Step fails here with ClassCastException.
            Step step = (Step) original.accept(rewriter);
            step.setLabel(original.getLabel());
            // Each original adds exactly one entry; steps the rewriter registers during accept add
            // further entries, which sortByDependencies relies on.
            state.replacements.put(original, state.substituteNodes ? step.substitute(original) : step);
        }

        return sortByDependencies(input, state);
    }

    private static List<Step> sortByDependencies(List<Step> sequence,
            RewriteState state) {
        // For example, three input steps with no registered helper give three entries and keep
        // input order, while one registered helper gives four entries and forces the dependency
        // sort.
        if (state.replacements.size() == sequence.size()) {
            // No extra steps were registered while rewriting, so the original order is kept.
            return sequence.stream().map(state.replacements::get).collect(Collectors.toList());
        }

        // We need to sort statements first into dependency order, then their original order, to
        // preserve input ordering as much as possible.
        Map<Step, Set<Step>> dependenciesIn = new LinkedHashMap<Step, Set<Step>>();
        // Both maps are filled from the rewritten steps, one keyed by what a step depends on and
        // one by what depends on it.
        Map<Step, Set<Step>> dependenciesOut = new LinkedHashMap<Step, Set<Step>>();

        // Collect the dependency edges of all rewritten steps.
        ListIndexOfHandler.visitAll(state.replacements.values(), dependenciesOut, dependenciesIn);

        // The sort works on the closed dependency sets rather than on direct edges.
        Map<Step, Set<Step>> closedDependencies =
                ListIndexOfHandler.transitiveClosure(dependenciesOut, dependenciesIn);

        // Each rewritten step gets the index of its original, so for originals A, B, C the
        // rewritten forms sit at 0, 1 and 2.
        Map<Step, Integer> locations = new LinkedHashMap<Step, Integer>();
        int idx = 0;
        // positions come from the original sequence
        for (Step originalStep : sequence) {
            // but then we record locations of the possibly-rewritten steps
            locations.put(state.replacements.get(originalStep), idx++);
        }
        // and finally, add in any newly-created nodes which aren't in the original sequence
        for (Step step: state.replacements.values()) {
            // Registered steps have no original position and start at 0, so by default they sort
            // before the originals.
            if (!locations.containsKey(step)) {
                // With originals at 0, 1, 2, a registered helper H also starts at 0.
                locations.put(step, 0);
            }
        }

        // move each location so that it is no earlier than the locations of its dependencies
        for (Map.Entry<Step, Set<Step>> entry : closedDependencies.entrySet()) {
            // Unboxing here and below requires every step in the closed dependencies to have a
            // location, that is, to be in the replacement map.
            int current = locations.get(entry.getKey());
            for (Step dependency : entry.getValue()) {
                // For example, a helper H at 0 that depends on the step at 1 is raised to 1, so it
                // no longer sorts before what it needs.
                int dependencyLocation = locations.get(dependency);
                if (current < dependencyLocation) {
                    current = dependencyLocation;
                }
            }
            // The map is updated in place, so entries handled later in the loop already see
            // earlier raised locations.
            locations.put(entry.getKey(), current);
        }

        // The comparator puts a step before any step whose closed dependency set contains it, and
        // otherwise orders by the adjusted locations.
        PriorityQueue<Step> queue =
            new PriorityQueue<>(new DependencyComparator(closedDependencies, locations));

        // The queue holds every rewritten step, registered ones included, so the result can be
        // longer than the input.
        queue.addAll(locations.keySet());
        List<Step> result = new ArrayList<Step>();
        // A PriorityQueue's iterator is not in comparator order, so the sorted list is built by
        // polling until the queue is empty.
        while (!queue.isEmpty()) {
            result.add(queue.poll());
        }
        return result;
    }

    /**
     * This is the default implementation of a rewriter, it will recreate the step inside the given
     * builder without changing it.
     */
    public static class Rewriter implements TirVisitor<Object> {
        /**
         * Null until rewriteAll binds a state, so calling lookup before any rewrite throws
         * NullPointerException.
         */
        private RewriteState state;

        /** @return the step that the target step has been rewritten as */
        protected final Step lookup(Step target) {
            // Returns null for a step that has not been rewritten or registered yet, for instance
            // an operand that comes after its user in the input.
            return state.replacements.get(target);
        }

        /**
         * Keeps the size and order of the argument list, with null where an argument has no
         * rewritten form.
         */
        private List<Step> lookupAll(List<Step> args) {
            ArrayList<Step> out = new ArrayList<Step>();
            for (Step step : args) {
                out.add(lookup(step));
            }
            return out;
        }

        /**
         * Same as lookupAll but as an array for builder calls that take one.
         */
        protected final Step[] lookupArray(List<Step> args) {
            Step[] out = new Step[args.size()];
            for (int i = 0; i != args.size(); ++i) {
                out[i] = lookup(args.get(i));
            }
            return out;
        }

        protected final TestTirBuilder getBuilder() {
            return state.builder;
        }

        /**
         * Maps a new step to itself, so later lookups resolve it, it ends up in the sorted output
         * and the map grows past the input size, which triggers the dependency sort.
         */
        public final Step register(Step raw) {
            state.replacements.put(raw, raw);
            return raw;
        }

        /**
         * Unlike most visits this is not final, so a subclass can change instance calls by
         * overriding it; visit only delegates here.
         */
        public Step rewrite(InstanceMethodExpression ist) {
            return state.builder.invokeInstance(
                    ist.getMethod(),
                    lookup(ist.getTarget()),
                    lookupAll(ist.getArguments()));
        }

        @Override
        public Object visit(InstanceMethodExpression ist) {
            return rewrite(ist);
        }

        /**
         * Rebuilds each mock action with its value steps looked up in the current map.
         */
        private List<MockAction> rewriteBlocks(List<MockAction> old) {
            ArgRewriter argRewriter = new ArgRewriter();
            return old.stream()
                    .map(block -> (MockAction) block.accept(argRewriter))
                    .collect(Collectors.toList());
        }

        /**
         * Rebuilds each argument matcher; a ValueArgument whose value was rewritten to anything
         * but an ImmediateExpression fails with ClassCastException.
         */
        private List<ArgumentMatcher> rewriteItems(List<ArgumentMatcher> incoming) {
            ValueRewriter subVisitor = new ValueRewriter();
            return incoming.stream()
                    .map(it -> (ArgumentMatcher) it.accept(subVisitor))
                    .collect(Collectors.toList());
        }

        @Override
        public final Object visit(VerifyMockTerm term) {
            return state.builder.verifyMock(
                    term.getMethod(),
                    lookup(term.getTarget()),
                    rewriteItems(term.getArgumentMatchers()),
                    term.getTimes());
        }

        @Override
        public final Object visit(StaticFieldPutTerm staticFieldPutTerm) {
            // Static field writes are built directly instead of through the builder; only the
            // stored value is looked up.
            return new StaticFieldPutTerm(
                    staticFieldPutTerm.getOwner(),
                    staticFieldPutTerm.getField(),
                    lookup(staticFieldPutTerm.getValue()));
        }

        @Override
        public final Object visit(StaticFieldGetTerm staticFieldGetTerm) {
            // A static read has no operand step, so every part is copied from the original.
            return new StaticFieldGetTerm(
                    staticFieldGetTerm.getOwner(),
                    staticFieldGetTerm.getField(),
                    staticFieldGetTerm.fieldType,
                    staticFieldGetTerm.isFinal());
        }

        @Override
        public final Object visit(SpyInstanceTerm spyInstanceTerm) {
            return state.builder.spy(lookup(spyInstanceTerm.getTarget()));
        }

        @Override
        public final Object visit(ThisTerm thisTerm) {
            // The builder supplies its own this-term; nothing of the original is carried over.
            return state.builder.thisTerm();
        }

        @Override
        public final Object visit(ReflectiveMock reflectiveMock) {
            return state.builder.reflectiveMock(reflectiveMock.getType());
        }

        @Override
        public final Object visit(ReflectiveFieldPut fieldPut) {
            // Reflective field access is built directly, with target and value resolved through
            // the map.
            return new ReflectiveFieldPut(
                    fieldPut.getDeclaringClass(),
                    lookup(fieldPut.getTarget()),
                    fieldPut.getFieldName(),
                    lookup(fieldPut.getValue()));
        }

        @Override
        public final Object visit(ReflectiveFieldGet fieldGet) {
            return new ReflectiveFieldGet(
                    fieldGet.getDeclaringClass(),
                    lookup(fieldGet.getTarget()),
                    fieldGet.getFieldName());
        }

        @Override
        public final Object visit(ReflectiveConstructorCall reflectiveConstructorCall) {
            return state.builder.reflectiveConstruct(
                    reflectiveConstructorCall.getMethod(),
                    lookupAll(reflectiveConstructorCall.getArguments()));
        }

        @Override
        public final Object visit(MockStaticMethodTerm mockStaticMethodTerm) {
            return state.builder.mockStaticMethod(
                    mockStaticMethodTerm.getMethod(),
                    lookup(mockStaticMethodTerm.getTarget()),
                    rewriteItems(mockStaticMethodTerm.getArgumentMatchers()),
                    rewriteBlocks(mockStaticMethodTerm.getActions()));
        }

        @Override
        public final Object visit(MockInstanceMethodTerm mockInstanceMethodTerm) {
            return state.builder.mockInstanceMethod(
                    mockInstanceMethodTerm.getMethod(),
                    lookup(mockInstanceMethodTerm.getTarget()),
                    rewriteItems(mockInstanceMethodTerm.getArgumentMatchers()),
                    rewriteBlocks(mockInstanceMethodTerm.getActions()));
        }

        @Override
        public final Object visit(MockInstanceTerm mockInstanceTerm) {
            // Mock creation has no operand steps; only the mocked type is copied.
            return state.builder.mockInstance(mockInstanceTerm.getType());
        }

        @Override
        public final Object visit(MockClassTerm mockClassTerm) {
            return state.builder.mockClass(mockClassTerm.getType());
        }

        @Override
        public final Object visit(StaticMethodExpression staticMethodExpression) {
            return state.builder.invokeStatic(
                    staticMethodExpression.getMethod(),
                    lookupAll(staticMethodExpression.getArguments()));
        }

        @Override
        public final Object visit(ConstructorExpression constructorExpression) {
            return state.builder.construct(
                    constructorExpression.getMethod(),
                    lookupAll(constructorExpression.getArguments()));
        }

        @Override
        public final Object visit(ImmediateExpression immediateExpression) {
            // Type and value are copied unchanged, so literal values are shared with the original.
            return state.builder.immediate(
                    immediateExpression.getType(),
                    immediateExpression.getValue());
        }

        @Override
        public final Object visit(GetBeanExpression getBeanExpression) {
            return state.builder.getBean(
                    getBeanExpression.getType(),
                    getBeanExpression.getBeanName());
        }

        @Override
        public final Object visit(FieldPutTerm fieldPutTerm) {
            return new FieldPutTerm(
                    fieldPutTerm.getOwnerType(),
                    lookup(fieldPutTerm.getTarget()),
                    fieldPutTerm.getFieldName(),
                    lookup(fieldPutTerm.getValue()));
        }

        @Override
        public final Object visit(FieldAccessStep fieldAccessStep) {
            return new FieldAccessStep(
                    fieldAccessStep.getOwnerType(),
                    fieldAccessStep.getType(),
                    lookup(fieldAccessStep.getTarget()),
                    fieldAccessStep.getFieldName());
        }

        @Override
        public final Object visit(CastExpression2 castExpression) {
            return state.builder.cast(
                    castExpression.getType(),
                    lookup(castExpression.getOperand()));
        }

        @Override
        public final Object visit(AssertThrows assertThrowsNode) {
            return state.builder.assertThrows(
                    assertThrowsNode.getType(),
                    lookup(assertThrowsNode.getTarget()));
        }

        @Override
        public final Object visit(AssertInstanceOf assertInstanceOfNode) {
            return state.builder.assertInstanceOf(
                    assertInstanceOfNode.getType(),
                    lookup(assertInstanceOfNode.getTarget()),
                    assertInstanceOfNode.getMessage(),
                    assertInstanceOfNode.isNegated());
        }

        @Override
        public final Object visit(AssertInvoke assertInvokeNode) {
            return state.builder.assertInvoke(
                    assertInvokeNode.getMethod(),
                    lookup(assertInvokeNode.getTarget()),
                    lookupAll(assertInvokeNode.getArguments()));
        }

        @Override
        public final Object visit(AssertDoesNotThrow assertDoesNotThrow) {
            return state.builder.assertDoesNotThrow(
                    lookup(assertDoesNotThrow.getTarget()));
        }

        @Override
        public final Object visit(AssertSame assertSameNode) {
            return state.builder.assertSame(
                    lookup(assertSameNode.getExpected()),
                    lookup(assertSameNode.getActual()),
                    assertSameNode.getMessage(),
                    assertSameNode.isInverted());
        }

        @Override
        public final Object visit(AssertEquals assertEqualsNode) {
            return state.builder.assertEquals(
                    lookup(assertEqualsNode.getExpected()),
                    lookup(assertEqualsNode.getActual()),
                    assertEqualsNode.getMessage(),
                    assertEqualsNode.isInverted());
        }

        @Override
        public final Object visit(AssertArrayEquals assertArrayEqualsNode) {
            return state.builder.assertArrayEquals(
                    lookup(assertArrayEqualsNode.getExpected()),
                    lookup(assertArrayEqualsNode.getActual()),
                    assertArrayEqualsNode.getMessage(),
                    assertArrayEqualsNode.isInverted());
        }

        @Override
        public final Object visit(ArrayStore arrayStore) {
            return state.builder.newArrayStore(
                    lookup(arrayStore.getArray()),
                    lookup(arrayStore.getIndex()),
                    lookup(arrayStore.getValue()));
        }

        @Override
        public final Object visit(ArrayLoad arrayLoad) {
            return state.builder.newArrayLoad(
                    lookup(arrayLoad.getArray()),
                    lookup(arrayLoad.getIndex()));
        }

        @Override
        public final Object visit(ArrayLiteral arrayLiteral) {
            // The element type is taken as the first type argument of the array step's type;
            // NewArray below does the same.
            return state.builder.newArrayLiteral(
                    arrayLiteral.getType().getTypeArguments()[0],
                    lookupAll(arrayLiteral.getElements()));
        }

        @Override
        public final Object visit(ArrayLength arrayLength) {
            return state.builder.newArrayLength(
                    lookup(arrayLength.getArray()));
        }

        @Override
        public final Object visit(NewArray newArray) {
            return state.builder.newArray(
                    newArray.getType().getTypeArguments()[0],
                    lookup(newArray.getSize()));
        }

        /**
         * Rewrites argument matchers using the enclosing Rewriter's map.
         */
        final class ValueRewriter implements ArgumentMatcherVisitor<Object> {
            private Rewriter owner;
            private ValueRewriter() {
                this.owner = Rewriter.this;
            }

            @Override
            public final Object visit(TypedArgument it) {
                // A typed argument holds no step, so the same instance is shared with the
                // original.
                return it;
            }

            @Override
            public final Object visit(ValueArgument value) {
                // The value lookup goes through the enclosing rewriter, so it sees steps rewritten
                // earlier in the same pass.
                return new ValueArgument((ImmediateExpression) owner.lookup(value.value));
            }
        }

        /**
         * Rewrites mock actions using the enclosing Rewriter's map.
         */
        final class ArgRewriter implements MockActionVisitor<Object> {

            private Rewriter owner;

            public ArgRewriter() {
                this.owner = Rewriter.this;
            }

            @Override
            public final Object visit(AnswerAction doAnswer) {
                // The key is kept as is; only the answer's value step is looked up.
                return new AnswerAction(
                doAnswer.getKey(), owner.lookup(doAnswer.value));
            }

            @Override
            public final Object visit(ThrowAction doThrow) {
                return new ThrowAction(owner.lookup(doThrow.value));
            }

            @Override
            public final Object visit(ReturnValueAction doReturn) {
                return new ReturnValueAction(owner.lookup(doReturn.value));
            }

            @Override
            public final Object visit(DoNothingAction answerDoNothing) {

                // An action with no step operand is returned as the same instance, shared between
                // the original and the rewritten step.
                return answerDoNothing;
            }

            @Override
            public final Object visit(UnsupportedAction unsupported) {
                // Returned as the same instance, like DoNothingAction.
                return unsupported;
            }
        }

    }

}
