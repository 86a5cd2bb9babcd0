/*
 * Builds candidate values by solving for a method's arguments and reusing the solved arguments
 * that fit the requested type. resolveMembers handles only requests whose value is the string
 * RequestBody. It asks candidateFinder for ArgumentConstraints on the owner method under a fresh
 * Budget, loads the matching Executable, and streams each generated list of argument nodes into
 * generateForExecutable. That method pairs each node with the receiver or a parameter type and
 * keeps parameters assignable to the requested type. It turns each kept node into a TIR step
 * through ValueBuilder and the delegate provider, then wraps each block as a RankedMember.
 */
package com.zalviren.fuzztest.executable;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.analysis.constraints.reflect.ArgumentConstraints;
import com.zalviren.analysis.constraints.reflect.MethodConstraintSolver;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.commons.system.BudgetExhaustedException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.type.context.TypeContext;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ExecutableGenerator implements MemberProvider {

    private static final Logger logger = LogSupport.getLogger(ExecutableGenerator.class);

    /**
     * Provider handed to each ValueBuilder so it can supply values for nested parts of an
     * argument.
     */
    private final MemberProvider delegate;
    /**
     * Base rank for the members this generator produces.
     */
    private final int limit;
    private final ClassLoaderProvider classPool;
    /**
     * Maps the owner method and a budget to solved argument constraints, or to empty when none are
     * found.
     */
    private final BiFunction<MethodSignature, Budget, Optional<ArgumentConstraints>> candidateFinder;
    private final ClassInfoIndex resolver;
    private final boolean alwaysAllowed;

    public ExecutableGenerator(ClassLoaderProvider classPool,
                               MemberProvider delegate,
                               TypeContext evaluator,
                               ClassInfoIndex resolver,
                               int limit) {
        // Constraint search goes through resolver.findMethod with the method candidates that
        // MethodCallBuilder derives from the same resolver.
        this(classPool,
            delegate,
            evaluator,
            (signature, budget) -> resolver.findMethod(
                signature,
                budget,
                MethodCallBuilder.methodCandidates(resolver)),
            resolver,
            limit,
            false);
    }

    private ExecutableGenerator(ClassLoaderProvider classPool,
                                MemberProvider delegate,
                                TypeContext evaluator,
                                BiFunction<MethodSignature, Budget, Optional<ArgumentConstraints>> candidateFinder,
                                ClassInfoIndex resolver,
                                int limit,
                                boolean alwaysAllowed) {
        this.limit = limit;
        this.delegate = delegate;
        this.candidateFinder = candidateFinder;
        this.classPool = classPool;
        this.alwaysAllowed = false;
        this.resolver = resolver;
    }

    @Override
    public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {
        if (request.getOwner() == null) {
            return Collections.emptyList();
        }

        if (!isRequestBodyAllowed(request)) {
            return Collections.emptyList();
        }

        try {
            // One budget covers both the constraint search and input generation below; exhausting
            // it at any point ends in an empty result.
            Budget budget = new Budget(300000);

            Optional<ArgumentConstraints> constraints = candidateFinder.apply(request.getOwner(), budget);

            if (!constraints.isPresent()) {
                return Collections.emptyList();
            }

            // The owner signature must load through the pool's class loader; otherwise no members
            // are produced.
            Optional<Executable> executable = ParameterBinder.loadExecutable(request.getOwner(), classPool.getClassLoader());

            if (!executable.isPresent()) {
                return Collections.emptyList();
            }

            constraints.get();

            (constraints.get()).generateInputs(budget, classPool.getClassLoader()).forEach(
                nodes -> {}
            );

            // Each generated input is one list of nodes for a single call; the members from all
            // lists are flattened into one result.
            return constraints.get().generateInputs(budget, classPool.getClassLoader())
                 .flatMap(nodes -> generateForExecutable(type, executable.get(), nodes, request).stream())
                 .collect(Collectors.toList());
        } catch (BudgetExhaustedException e) {
            return Collections.emptyList();
        }
    }

    private List<RankedMember> generateForExecutable(TypeDescriptor2 type,
                                                    Executable executable,
                                                    List<Node2> nodes,
                                                    ValueRequest request) {
        // Nodes are matched to this list by position: for an instance method the declaring class
        // comes first as the receiver, then the parameter types. More nodes than entries would
        // make it.next() throw NoSuchElementException.
        boolean isStatic = Modifier.isStatic(executable.getModifiers());

        List<Class<?>> types = new ArrayList<>();

        if (!isStatic) {
            types.add(executable.getDeclaringClass());
        }

        types.addAll(Arrays.asList(executable.getParameterTypes()));

        Iterator<Class<?>> it = types.iterator();

        List<BlockResult> blocks = new ArrayList<>();

        boolean receiver = !isStatic;

        for (Node2 node : nodes) {
            Class<?> klass = it.next();

            // the receiver of an instance method is not a candidate value
            if (receiver) {
                receiver = false;
                continue;
            }

            // Keeps a parameter only when its class is the requested raw class or a subtype of it,
            // and a requested type without a raw class rejects every parameter. For example, a
            // request for CharSequence keeps a String parameter but drops an int one.
            if (!type.getOptionalRawClass().filter(c -> c.isAssignableFrom(klass)).isPresent()) {
                continue;
            }

            // Arrays take a descriptor built from the class as a reflective Type and are skipped
            // if that fails. Primitives use the class directly. Other classes are resolved against
            // the requested type by TypeTerms.resolveSupertype, and a null result skips the
            // parameter.
            TypeDescriptor2 argumentType;
            if (klass.isArray()) {
                try {
                    argumentType = TypeDescriptor2.fromType((Type) klass);
                } catch (TypeException e) {
                    continue;
                }
            } else if (klass.isPrimitive()) {
                argumentType = TypeDescriptor2.of(klass);
            } else {
                argumentType = TypeTerms.resolveSupertype(klass, type);
            }

            if (argumentType == null) {
                continue;
            }

            // Each argument gets its own builder, so every block holds only the steps for that one
            // value.
            TestTirBuilder tirBuilder = TestTirBuilder.create(classPool);

            ValueBuilder argumentVisitor = new ValueBuilder(tirBuilder, delegate, request.getOrigin(), request.getIndex(), resolver);

            Step step = node.accept(argumentVisitor, TypeTerms.asDescriptor(argumentType));

            // A node the visitor cannot express as a step contributes no member.
            if (step != null) {
                blocks.add(tirBuilder.buildBlockResult(step));
            }
        }

        // Request bodies rank five above limit, so with limit 10 each member gets rank 15.
        int rank = isRequestBodyAllowed(request) ? limit + 5: limit;

        return blocks.stream()
                     .map(block -> new RankedMember(block, rank, this))
                     .collect(Collectors.toList());
    }


    /**
     * True when the request's value is the string RequestBody; a null or non-String value gives
     * false.
     */
    private boolean isRequestBodyAllowed(ValueRequest request) {
        if (alwaysAllowed) {
            return true;
        }

        Object value;
        if ((value = request.getValue()) != null) {
            if (value instanceof String && value.equals("RequestBody")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches for arguments with the given solver over the method candidates that
     * MethodCallBuilder derives from the resolver.
     */
    private static Optional<ArgumentConstraints> findCandidates(MethodConstraintSolver solver,
                                                                ClassInfoIndex resolver,
                                                                MethodSignature signature,
                                                                Budget budget) {
        return solver.findSolution(signature, MethodCallBuilder.methodCandidates(resolver));
    }
}
