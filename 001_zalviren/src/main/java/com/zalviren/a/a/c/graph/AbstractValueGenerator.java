/*
 * Expands symbolic values and constraint effects into sets of concrete alternatives by acting as
 * visitor for both. Each visit method resolves its operands through valuesOf, which first looks in
 * the seed map and otherwise asks the value to evaluate itself back through this visitor, so
 * recursion alternates between valuesOf and the visit methods. Operand lists are combined with
 * cartesianProduct, which stops at depth 42 and collapses products above 100 into one all-unknown
 * tuple. Many visits charge the shared Budget once per result they build. Constraint visits pass
 * depth -1, which is never incremented and so never hits the depth limit.
 */
package com.zalviren.a.a.c.graph;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.opcodes.ArithmeticOp;
import com.zalviren.symbolic.opcodes.UnaryOp;
import com.zalviren.symbolic.constraints.ArrayStoreConstraint;
import com.zalviren.symbolic.constraints.ComparisonConstraint;
import com.zalviren.symbolic.constraints.ConstraintVisitor;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.symbolic.constraints.FieldAssignConstraint;
import com.zalviren.symbolic.constraints.InstanceOfConstraint;
import com.zalviren.symbolic.constraints.InvokeDynamicConstraint;
import com.zalviren.symbolic.constraints.MethodCallConstraint;
import com.zalviren.analysis.symbolic.constraints.provenance.ArgumentList;
import com.zalviren.analysis.symbolic.constraints.provenance.ArrayLengthProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.ArrayLoadValue;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.HandlerProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.InstanceOfProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.InvokeDynamicValue;
import com.zalviren.analysis.symbolic.constraints.provenance.InvokeExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.NewArrayValue;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.analysis.symbolic.constraints.provenance.ParamProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.symbolic.constraints.provenance.ValueStats;
import com.zalviren.analysis.symbolic.constraints.provenance.ValueTuple;
import com.zalviren.analysis.symbolic.constraints.provenance.ValueVisitor;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Visits values and effects and expands them into the sets of abstract
 * values they may take.
 * Each call returns the set of values produced by that action.
 * Starts from a set of seed values for known expressions.
 */
public class AbstractValueGenerator
        implements ConstraintVisitor<Object>, ValueVisitor<Object> {
    /**
     * Seed results that valuesOf returns in place of evaluation; nothing here writes to it, and
     * equals and hashCode depend only on it.
     */
    private final Map<Provenance, ProvenanceValue> valuesByExpression;

    /**
     * Budget charged as results are built, either a unit at a time or by a ValueStats cost.
     */
    private final Budget environment;

    /**
     * Cost model for argument tuples and single values; one instance per generator, shared by
     * every visit it makes.
     */
    private ValueStats sharedState = new ValueStats();

    /**
     * The map is stored as given, not copied.
     */
    public AbstractValueGenerator(
            Map<Provenance, ProvenanceValue> valuesByExpression,
            Budget environment) {
        this.valuesByExpression = valuesByExpression;
        this.environment = environment;
    }

    /**
     * Seeds parameter n with a single-source value wrapping the caller's nth argument, so args [a,
     * b] give {param 0 -> {a}, param 1 -> {b}} and a parameter reference inside the callee
     * resolves to what the caller passed. LinkedHashMap keeps parameter order for toString.
     */
    public AbstractValueGenerator(List<? extends Provenance> args,
            Budget environment) {
        this(IntStream.range(0, args.size())
                .<Map<Provenance, ProvenanceValue>>collect(LinkedHashMap::new,
                        (m, n) -> m.put(new ParamProvenance(n),
                                new ProvenanceValue(false,
                                        new Provenance[]{args.get(n)})),
                        Map::putAll),
                environment);
    }

    /**
     * Used as the reducer for product sizes so a large product stays large instead of wrapping
     * around.
     */
    public static int saturatingMultiply(int x, int y) {
        // Checked only when assertions are enabled.
        assert x >= 0 && y >= 0 :
                "The arguments to saturating multiplication must be non-negative";
        // The multiply is done in long so it cannot overflow, then clamped, e.g. 70000 * 70000 =
        // 4900000000 becomes 2147483647.
        return (int) Long.min((long) x * y, Integer.MAX_VALUE);
    }

    /**
     * Utility method to do a cartesian product over a list of sets
     */
    public static Stream<List<? extends Provenance>> cartesianProduct(
            List<? extends Set<Provenance>> values, int contextDepth) {
        // Derive each set to a list so that we can access the ith element
        // in constant time
        List<? extends List<Provenance>> mappedValues =
                values.stream().map(ArrayList::new)
                        .collect(Collectors.toList());
        // Product of the list sizes, starting at 1: an empty list of sets yields one empty
        // combination, while any empty set makes the count 0 and yields no combinations at all.
        int resultCount = mappedValues.stream().mapToInt(List::size)
                .reduce(1, AbstractValueGenerator::saturatingMultiply);
        // The depth check comes first, so at depth 42 or more even a small product yields nothing;
        // untracked depth -1 never reaches it.
        if (contextDepth >= 42) {
            // We have hit the depth limit and cannot explore any further
            return Stream.empty();
        } else if (resultCount > 100) {
            // The product would be too big to calculate exactly, so
            // we prune this by creating a single value that represents this
            // stream being unknown
            return Stream.of(mappedValues.stream()
                    .map(ignored -> (Provenance) NoValue.INSTANCE)
                    .collect(Collectors.toList()));
        } else {
            // Each result index is decoded as a mixed-radix number that
            // selects one element from each list
            return IntStream.range(0, resultCount).mapToObj(resultIndex -> {
                // Builds one combination per index; with a count of 0 this lambda never runs, so
                // the modulo never divides by an empty set's size.
                List<Provenance> result = new ArrayList<>();
                // Copied because the index is consumed digit by digit below.
                int index = resultIndex;
                for (List<Provenance> set : mappedValues) {
                    // With sizes [2, 3] and resultIndex 4: first set 4 % 2 = 0, index becomes 2;
                    // second set 2 % 3 = 2, giving (a0, b2). Indices 0 to 5 reach each of the 6
                    // combinations once.
                    int setIndex = index % set.size();
                    result.add(set.get(setIndex));
                    index /= set.size();
                }

                return result;
            });
        }
    }

    /**
     * Expands a provenance value to a set of program value sources that it can
     * have
     */
    public final Set<Provenance> valuesOf(Provenance value, int contextDepth) {
        // Prefer cached values, in-order to avoid re-processing previously
        // calculated values which could be expensive
        ProvenanceValue cachedValue = valuesByExpression.get(value);
        // A cached set is returned as is, without copying; on a miss, a depth of -1 stays -1 so
        // untracked evaluations never reach the depth limit.
        if (cachedValue != null) {
            return cachedValue.provenances;
        } else {
            // Otherwise evaluate the value, one level deeper when the depth
            // is being tracked
            return value.evaluate(this,
                    contextDepth >= 0 ? contextDepth + 1 : contextDepth);
        }
    }

    /**
     * Expands the inputs to a value to leaf symbols, that could either be
     * root symbols or the leaves of any excessively deep calculation
     */
    public final ProvenanceValue expandValue(ProvenanceValue pv,
            int contextDepth) {
        // Every source is resolved with depth -1 whatever contextDepth is, the alternatives are
        // unioned and the doubleWord flag carries over unchanged.
        return new ProvenanceValue(pv.doubleWord, pv.provenances.stream()
                .map(e -> valuesOf(e, -1)).flatMap(Collection::stream)
                .collect(CollectorUtils.toSet()));
    }

    /**
     * Builds a set of all of the abstract effects that the given effect may
     * consist of.
     */
    public Set<Effect> accept(Effect expression) {
        // Unchecked cast; it relies on the constraint visit methods returning sets of effects.
        return (Set<Effect>) expression.accept(this);

    }

    /**
     * Generates a set of all possible combinations of the abstract values
     * of the given values
     */
    private Set<List<? extends Provenance>> combinations(
            List<? extends Provenance> values, int contextDepth) {
        // One alternative set per operand, in operand order, so each combination lines up with the
        // original argument positions.
        final List<? extends Set<Provenance>> valueSets =
                values.stream()
                        .map(e -> valuesOf(e, contextDepth))
                        .collect(Collectors.toList());
        // Collecting into a set merges combinations that come out equal.
        return cartesianProduct(valueSets, contextDepth)
                .collect(CollectorUtils.toSet());
    }

    /**
     * Budget and cost state are ignored, so two generators with equal seeds compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AbstractValueGenerator))
            return false;
        AbstractValueGenerator generator = (AbstractValueGenerator)o;
        return valuesByExpression.equals(generator.valuesByExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valuesByExpression);
    }

    @Override
    public String toString() {
        // Renders as "[ k1 <- v1\n  k2 <- v2\n]", one seed entry per line.
        return valuesByExpression.entrySet().stream()
                .map(e -> e.getKey().toString() + " <- " + e.getValue())
                .collect(Collectors.joining("\n  ", "[ ", "\n]"));
    }

    @Override
    public final Object visitArguments(List<Provenance> arguments, int depth) {
        // Each combination becomes a ValueTuple; nothing is charged to the budget here.
        return cartesianProduct(
                arguments.stream()
                        .map(e -> valuesOf(e, depth))
                        .collect(Collectors.toList()), depth)
                .map(ValueTuple::new).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitInstanceOfValue(Provenance toValue,
            String typeDescriptor, int depth) {
        // Wraps each alternative of the tested value, so n alternatives give at most n results.
        return valuesOf(toValue, depth).stream()
                .map(v -> new InstanceOfProvenance(v, typeDescriptor))
                .collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitInstruction(AbstractInsnNode producer, int depth) {
        // The instruction is itself the source, so one result is returned whatever the depth.
        return Collections.singleton(new NewArrayValue(producer));
    }

    @Override
    public final Object visitInvokeExpression(MethodSignature invokedFn,
            List<Provenance> arguments, int depth) {
        // Charged once per combination by the tuple's cost; above 100 combinations this is a
        // single all-NoValue tuple.
        return combinations(arguments, depth).stream().map(args -> {
            this.environment.consume(this.sharedState.cost(args, depth));
            return new InvokeExpression(invokedFn, args);
        }).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitArgumentList(MethodSignature method,
            List<Provenance> arguments, int depth) {
        return combinations(arguments, depth).stream().map(args -> {
            this.environment.consume(this.sharedState.cost(args, depth));
            return new ArgumentList(method, args);
        }).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitInvokeDynamicValue(InvokeDynamicInsnNode producer,
            List<Provenance> args, int depth) {
        return combinations(args, depth).stream().map(actualArgs -> {
            // Unlike the other invoke visits, each combination costs a flat unit rather than a
            // computed cost.
            this.environment.consume();
            return new InvokeDynamicValue(producer, actualArgs);
        }).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitFieldRead(@Nullable Provenance maybeOwner,
            FieldReference field, int depth) {
        // Without an owner there is nothing to expand, so a single result at unit cost.
        if (maybeOwner == null) {
            this.environment.consume();
            return Collections.singleton(new FieldProvenance(null, field));
        } else {
            // One field read per owner alternative, each charged by that owner's cost.
            return valuesOf(maybeOwner, depth).stream().map(owner -> {
                this.environment.consume(owner.computeCost(this.sharedState, depth));
                return new FieldProvenance(owner, field);
            }).collect(CollectorUtils.toSet());
        }
    }

    @Override
    public final Object visitLabel(LabelNode entryNode, int depth) {
        return Collections.singleton(new HandlerProvenance(entryNode));
    }

    @Override
    public final Object visitConstant(Object value, int depth) {
        return Collections.singleton(new ConstantExpression(value));
    }

    @Override
    public final Object visitUnaryOp(Provenance operand, UnaryOp op, int depth) {
        // Charged once, before the operator builds its result, however many alternatives there
        // are.
        this.environment.consume();
        return op.buildAbstractValue(
                new ProvenanceValue(false, this.valuesOf(operand, depth)))
                .provenances;
    }

    @Override
    public final Object visitArithmetic(Provenance lhs, Provenance rhs,
            ArithmeticOp operator, int depth) {
        // The budget is handed to the operator, so any charging for arithmetic happens inside
        // buildAbstractValue; both operands are wrapped with doubleWord false.
        return operator.buildAbstractValue(
                new ProvenanceValue(false, this.valuesOf(lhs, depth)),
                new ProvenanceValue(false, this.valuesOf(rhs, depth)),
                this.environment).provenances;
    }

    @Override
    public final Object visitArrayLoad(Provenance lhs, Provenance index,
            int depth) {
        // Pairs every array alternative with every index alternative, e.g. 2 arrays and 3 indexes
        // give 6 loads; this nested product is not subject to cartesianProduct's caps, and the
        // index is resolved again for each array alternative.
        return this.valuesOf(lhs, depth).stream().flatMap(array -> valuesOf(index,
                depth)
                .stream().map(actualIndex -> {
                    // Each load is charged the costs of both its index and its array.
                    this.environment.consume(
                            actualIndex.computeCost(this.sharedState, depth));
                    this.environment.consume(
                            array.computeCost(this.sharedState, depth));
                    return new ArrayLoadValue(array,
                            actualIndex);
                }))
                .collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitArrayLength(Provenance value, int depth) {
        // One length per array alternative, charged by that alternative's cost.
        return this.valuesOf(value, depth).stream().map(actualValue -> {
            this.environment.consume(actualValue.computeCost(this.sharedState, depth));
            return new ArrayLengthProvenance(actualValue);
        }).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitParam(int index, int depth) {
        // Parameters left unseeded in the map reach here and stay symbolic.
        this.environment.consume();
        return Collections.singleton(new ParamProvenance(index));
    }

    @Override
    public final Object visitNoValue(int depth) {
        // Unknown values stay a single unknown marker at unit cost.
        this.environment.consume();
        return Collections.singleton(NoValue.INSTANCE);
    }

    @Override
    public final Object visitComparison(Provenance lhs, Provenance rhs,
            MethodInvoker.Result result) {
        // Constraints resolve operands with depth -1, so no depth limit applies; every lhs
        // alternative is paired with every rhs alternative.
        return valuesOf(lhs, -1).stream()
                .flatMap(op1 -> valuesOf(rhs, -1).stream().map(op2 -> {
                    this.environment
                            .consume(op1.computeCost(this.sharedState, -1));
                    this.environment
                            .consume(op2.computeCost(this.sharedState, -1));
                    return new ComparisonConstraint(op1, op2, result);
                }))
                .collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitInstanceOf(Provenance object, String className) {
        // One constraint per alternative of the tested object, each at unit cost.
        return valuesOf(object, -1).stream().map(value -> {
            this.environment.consume();
            return new InstanceOfConstraint(value, className);
        }).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitArrayStore(Provenance array, Provenance index,
            Provenance value) {
        // Three-way product of array, index and value alternatives with no size cap, each result
        // at unit cost.
        return this.valuesOf(array, -1).stream()
                .flatMap(op1 -> valuesOf(index, -1).stream()
                        .flatMap(op2 -> valuesOf(value, -1).stream()
                                .map(op3 -> {
                                    this.environment.consume();
                                    return new ArrayStoreConstraint(op1,
                                            op2, op3);
                                })))
                .collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitFieldAssign(@Nullable Provenance owner,
            FieldReference field, Provenance value) {
        // With no owner only the assigned value is expanded, one constraint per value alternative.
        if (owner == null) {
            return this.valuesOf(value, -1).stream()
                    .map(op1 -> {
                        this.environment.consume();
                        return new FieldAssignConstraint(null, field,
                                op1);
                    }).collect(CollectorUtils.toSet());
        } else {
            // Otherwise every owner alternative is paired with every value alternative.
            return this.valuesOf(owner, -1).stream()
                    .flatMap(op1 -> valuesOf(value, -1).stream()
                            .map(op2 -> {
                                this.environment.consume();
                                return new FieldAssignConstraint(op1,
                                        field, op2);
                            }))
                    .collect(CollectorUtils.toSet());
        }
    }

    @Override
    public final Object visitMethodCall(MethodSignature method,
            boolean isStatic, List<? extends Provenance> arguments) {
        // Goes through combinations, so the 100-result cap applies and an oversized call becomes
        // one call whose arguments are all NoValue.
        return combinations(arguments, -1).stream().map(args -> {
            this.environment.consume(this.sharedState.cost(args, -1));
            return new MethodCallConstraint(method, isStatic, args);
        }).collect(CollectorUtils.toSet());
    }

    @Override
    public final Object visitInvokeDynamic(InvokeDynamicInsnNode site,
            List<? extends Provenance> arguments) {
        // Same expansion and charging as visitMethodCall, keeping the call site for each
        // combination.
        return this.combinations(arguments, -1).stream()
                .map(args -> {
                    this.environment.consume(this.sharedState.cost(args, -1));
                    return new InvokeDynamicConstraint(site, args);
                }).collect(CollectorUtils.toSet());
    }
}
