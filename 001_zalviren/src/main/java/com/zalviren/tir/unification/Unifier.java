/*
 * Solves a list of equality and subtype constraints between type terms, yielding variable-to-bound
 * pairs plus constraints it carried along unsolved. unify splits the input into batches linked by
 * shared bounding variables and hands each batch to unifyReduced, starting at depth 0 with no
 * mappings. unifyReduced splits parameterized constraints into equalities of type arguments and
 * recurses until every constraint is reduced. It then picks the best-ranked variable, chooses a
 * type for it, binds it and recurses again; a UnificationException from that attempt moves on to
 * the next variable. Once no subtype constraint has a variable on either side, the mappings become
 * runtime bounds, with depth capped at 50 levels and batches at 40 variables.
 */
package com.zalviren.tir.unification;

import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.unification.TypeTerms.Frame2;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.unification.terms.BindingException;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.eclipse.collections.impl.factory.Sets;
import org.slf4j.Logger;

public class Unifier {
    /**
     * Constraints carried alongside the solution without being solved; unifyReduced adds its
     * leftovers before returning, and unify concatenates each batch's list in batch order.
     */
    public final List<Constraint> unhandledConstraints = new ArrayList<>();

    /**
     * Filled only by the last stage of unifyReduced and appended per batch by unify; a variable
     * whose final term is still a variable, raw or wildcard term gets no pair here.
     */
    private List<Pair<TypeVariable<?>, Bound>> mappings = new ArrayList<>();

    /**
     * Builds a fresh Substitution on each call; its lookup boxes and joins all bounds recorded for
     * a variable and falls back to Bound.DEFAULT for a variable with none.
     */
    public final Substitution getSubstitution() {
        return new Substitution(mappings);
    }

    /** The bound of each variable that the unification fixed. */
    public final List<Pair<TypeVariable<?>, Bound>> getMappings() {
        // The view is read-only but follows later changes to the same list.
        return Collections.unmodifiableList(mappings);
    }

    public static final class IntractableException extends Exception {
        /**
         * Receives the number of bounding variables in the oversized batch, as computed by unify.
         */
        private final int size;

        public IntractableException(int size) {
            this.size = size;
        }

        @Override
        public final String getMessage() {
            return "Intractable unification problem: "
                    + this.size + " interdependent constraints";
        }
    }

    public static final class DepthExceededException extends Exception {
        public DepthExceededException() {
            super("Unification failed because the reduction tree was too deep");
        }
    }
    
    /**
     * unifyReduced throws DepthExceededException once depth passes this, so levels 0 through 50
     * are allowed; both re-reduction and each variable binding add one level.
     */
    private static final int UNIFY_MAX_DEPTH = 50;
    
    /**
     * A batch whose bounding-variable set grows past this count makes unify throw
     * IntractableException, since batching finishes before any batch is unified.
     */
    private static final int UNIFY_MAX_SIZE = 40;

    public static final class UnificationException extends Exception {
        private final Pair<TypeDescriptor2, TypeDescriptor2> terms;

        public UnificationException(TypeDescriptor2 a, TypeDescriptor2 b) {
            this.terms = Pair.of(a, b);
        }

        /**
         * Keeps the failure that caused this one, as concretize does with the last failed
         * candidate.
         */
        public UnificationException(TypeDescriptor2 a, TypeDescriptor2 b, Exception ee) {
            super(ee);
            this.terms = Pair.of(a, b);
        }

        @Override
        public final String getMessage() {
            return "Cannot unify terms '" + this.terms.first + "' and '" + this.terms.second
                    + "'";
        }
    }

    private static final Logger LOG = LogSupport.getLogger(Unifier.class);
    
    /**
     * Unify a set of constraints of type terms.
     * 
     * @param constraints
     *            the set of constraints.
     * @throws IntractableException
     *             if a batch of interdependent constraints is too large.
     * @throws DepthExceededException
     *             if the reduction goes too deep.
     * @throws UnificationException
     *             if the set of constraints cannot be unified.
     * @return a unifier.
     */
    public static Unifier unify(List<Constraint> constraints) throws IntractableException, BindingException, DepthExceededException, UnificationException {
        // This lookup yields no classes, so concretize finds no candidate and any choice that
        // needs concretizing fails with UnificationException.
        return unify(constraints, (String name) -> Stream.empty());
    }

    /**
     * Unify a set of constraints, concretizing a variable through the classes that typeLookup
     * gives for a type name.
     */
    public static Unifier unify(List<Constraint> constraints, Function<String, Stream<Class<?>>> typeLookup) throws IntractableException, BindingException, DepthExceededException, UnificationException {
        /*
         * Strategy:
         * 
         * Process constraints in batches. A batch is a set of constraints
         * which share bounding variables, directly or transitively.
         * 
         * Each batch is reduced and then unified separately.
         */
        
        Unifier solution = new Unifier();
        
        List<List<Constraint>> batches;
        // An empty input gives no batches, so the result has no mappings and no unhandled
        // constraints.
        if (constraints.isEmpty()) {
            batches = Collections.emptyList();
        } else {
            // Compute bounding varibles upfront.
            Map<Constraint, Set<TypeVariable<?>>> boundingVars = new LinkedHashMap<>();
            // Computed once per constraint; the map is keyed by constraint, so equal constraints
            // share one entry.
            constraints.forEach(c -> boundingVars.put(c, TypeTerms.boundingVariables(c)));
            
            // Compute constraint batches.
            batches = new ArrayList<>();
            // Insertion order keeps batches in input order, and equal constraints collapse to one.
            Set<Constraint> reservoir = new LinkedHashSet<>();
            constraints.forEach(reservoir::add);
            while (!reservoir.isEmpty()) {
                List<Constraint> batch = new ArrayList<>();
                // The earliest remaining constraint seeds the next batch; if it has no bounding
                // variables the batch holds it alone, since changed starts false.
                final Constraint first = reservoir.stream().findFirst().get();
                Set<TypeVariable<?>> boundingSet = new LinkedHashSet<>();
                boundingSet.addAll(boundingVars.get(first));
                reservoir.remove(first);
                batch.add(first);
                // Full passes over the reservoir repeat until a pass adds no new variable.
                // Example: A over {T}, B over {T,U}, C over {U}: seeded with A, the first pass
                // takes B, growing the set to {T,U}, then C; the next pass finds the reservoir
                // empty and stops.
                boolean changed = boundingSet.size() > 0;
                while (changed) {
                    changed = false;
                    for (Iterator<Constraint> iter = reservoir.iterator(); iter.hasNext(); ) {
                        Constraint c = iter.next();
                        Set<TypeVariable<?>> vars = boundingVars.get(c);
                        Set<TypeVariable<?>> intersection = Sets.intersect(vars, boundingSet);
                        if (!intersection.isEmpty()) {
                            iter.remove();
                            batch.add(c);
                            // A constraint sharing a variable joins the batch even if it adds
                            // none; only new variables force another pass.
                            changed |= boundingSet.addAll(boundingVars.get(c));
                        }
                    }
                }
                
                // The limit applies to the size of the variable set, not to the number of
                // constraints in the batch.
                if (boundingSet.size() > UNIFY_MAX_SIZE) {
                    throw new IntractableException(boundingSet.size());
                }
                
                batches.add(batch);
            }
        }
        
        // Perform a unification over each batch.
        for (List<Constraint> batch : batches) {
            // Each batch is solved on its own from an empty mapping list at depth 0; the first
            // batch that fails ends the whole call with its exception.
            Unifier batchSolution = unifyReduced(ConstraintSet.of(Collections.emptyList(), batch), typeLookup, 0);
            solution.mappings.addAll(batchSolution.mappings);
            solution.unhandledConstraints.addAll(batchSolution.unhandledConstraints);
        }
        
        return solution;
    }
    
    /**
     * Each call reduces, normalizes and propagates the set, then either recurses on an unreduced
     * result, branches on a variable binding, or builds the final Unifier. Only
     * UnificationException from a binding attempt is caught; the other checked exceptions
     * propagate.
     */
    private static Unifier unifyReduced(ConstraintSet constraints, Function<String, Stream<Class<?>>> typeLookup, int depth) throws IntractableException, BindingException, DepthExceededException, UnificationException {
        if (depth > UNIFY_MAX_DEPTH) {
            throw new DepthExceededException();
        }
        
        // Reduce.
        List<Constraint> reduceds = constraints.constraints().stream().filter(Unifier::isReduced).collect(Collectors.toList());
        // Reduced constraints are kept as they are; the rest go through rounds in which each one
        // is split into smaller constraints until none needs splitting.
        List<Constraint> toBeReduceds = constraints.constraints().stream().filter(c -> !isReduced(c)).collect(Collectors.toList());
        List<Constraint> leftovers = new ArrayList<>();
        {
            while (!toBeReduceds.isEmpty()) {
                List<Constraint> newReductions = new ArrayList<>();
                for (Constraint cc : toBeReduceds) {
                    assert !isReduced(cc) : "Rule reduce doesn't apply to already reduced constraints " + cc;
                    final List<Constraint> res;

                    // For an equality both sides must have the same raw class and argument count;
                    // List<T> = List<String> gives the single constraint T = String.
                    if (cc.equality) {
                        res = decompose(cc.left, cc.right);
                    } else if (cc.right instanceof ArrayTypeTerm) {
                        res = decompose(cc.left, cc.right);
                    } else {
                        assert cc.right instanceof ClassTypeTerm : String.format("Expected %s instanceof ClassTypeTerm", cc.right);
                        Frame2 lhs = new Frame2();
                        lhs.term = cc.left;
                        // The left side's supertypes are searched for a frame whose raw class is
                        // the right side's raw class.
                        Optional<Frame2> frame = findFrame(lhs, ((ClassTypeTerm) cc.right).getRawClass());
                        // That frame's term is matched argument by argument against the right side
                        // and the constraints gathered on the way up are appended; no frame or a
                        // failed match yields null.
                        res = !frame.isPresent() ? null : Optional.ofNullable(decompose(frame.get().term, cc.right)).map(x -> Stream.concat(x.stream(), frame.get().constraints.stream()).collect(Collectors.toList())).orElse(null);
                    }
                    if (res == null) {
                        // These may be unifiable, but their dependencies aren't satisfied.
                        leftovers.add(cc);
                        continue;
                    }

                    // This round's output is sorted again: reduced pieces are final, the others
                    // feed the next round.
                    for (Constraint ccc : res) {
                        if (isReduced(ccc)) {
                            reduceds.add(ccc);
                        } else {
                            newReductions.add(ccc);
                        }
                    }
                }
                toBeReduceds = newReductions;
            }
            // Any constraint that could not be split aborts this level, reporting the first one's
            // two terms.
            if (!leftovers.isEmpty()) {
                Constraint c = leftovers.get(0);
                throw new UnificationException(c.left, c.right);
            }
        }
        
        // Normalizing drops or rewrites constraints on raw types before propagate works on the new
        // set, which keeps the incoming mappings.
        ConstraintSet newConstraints = ConstraintSet.of(constraints.mappings(), normalize(reduceds));
        newConstraints.propagate();

        // If propagation produced unreduced constraints, the whole reduction repeats one level
        // deeper.
        if (newConstraints.constraints().stream().anyMatch(c -> !isReduced(c))) {
            // Guards against recursing on a set that gained no constraint and lost no mapping,
            // which would only repeat the same work until the depth limit.
            assert !(newConstraints.constraints().stream().collect(CollectorUtils.toSet()).containsAll(constraints.constraints())
                    && constraints.mappings().stream().collect(CollectorUtils.toSet()).containsAll(newConstraints.mappings())) : MessageFormat.format("Recursing questionably: old {0}, new {1}", constraints, newConstraints);
            return unifyReduced(newConstraints, typeLookup, depth+1);
        }
        
        newConstraints.saturate();

        // At this point all remaining constraints are reduced.
        
        List<TypeVariable> variables = newConstraints.constraints().stream()
                .filter(c -> !c.equality)
                .flatMap(c -> Stream.of(c.right.asTypeVariable(), c.left.asTypeVariable())
                        .flatMap(AccessibleClassFilter::streamOf))
                .distinct()
                .collect(Collectors.toList());

        {
            // Rank the variables: the ones with the highest score are
            // concretized first.

            Map<TypeVariable, Integer> goodness = variables.stream().collect(CollectorUtils.toMap(
                v -> v,
                v -> {
                    // The score sums four tests worth 64, 32, 16 and 8, so each test outweighs all
                    // lower ones together (64 > 32+16+8); the maximum is 120.
                    int g = 0;
                    // 64 goes to a variable that occurs both in an equality and in a subtype
                    // constraint.
                    boolean lhs = newConstraints.constraints().stream().filter(c -> c.equality).flatMap(TypeTerms::terms).anyMatch(term -> TypeTerms.containsVariable(term, v));
                    boolean rhs = newConstraints.constraints().stream().filter(c -> !c.equality).flatMap(TypeTerms::terms).anyMatch(term -> TypeTerms.containsVariable(term, v));
                    if (lhs && rhs) {
                        g += 64;
                    }
                    {
                        boolean found = false;
                        // For 32, only the last subtype constraint with the variable on its left
                        // decides, since groundRight is overwritten on each match; a non-ground
                        // right side there earns the points.
                        boolean groundRight = false;
                        for (Constraint c : newConstraints.constraints()) {
                            if (c.equality) {
                                continue;
                            }
                            if (TypeTerms.containsVariable(c.left, v)) {
                                found = true;
                                groundRight = TypeTerms.isGround(c.right);
                            }
                        }
                        if (found && !groundRight) {
                            g += 32;
                        }
                    }
                    {
                        // 16 unless the variable sits on the left of a subtype constraint between
                        // two variable terms.
                        boolean leftOfVariableSubtype = newConstraints.constraints().stream().filter(c -> c.left instanceof VariableTypeTerm && c.right instanceof VariableTypeTerm).anyMatch((Constraint c) -> !c.equality && TypeTerms.containsVariable(c.left, v));
                        if (!leftOfVariableSubtype) {
                            g += 16;
                        }
                    }
                    {
                        // 8 unless some term not containing the variable still constrains it
                        // according to TypeTerms.isConstrainedBy.
                        boolean constrainedByOtherTerm = newConstraints.constraints().stream().flatMap(TypeTerms::terms).anyMatch(b -> !TypeTerms.containsVariable(b, v) && TypeTerms.isConstrainedBy(v, b));
                        if (!constrainedByOtherTerm) {
                            g += 8;
                        }
                    }
                    return g;
                }));
            
            // Highest score first; the sort is stable, so ties keep first-seen order. Example:
            // with T = List<U> and U <: Number, U occurs in both kinds for 64; if Number counts as
            // ground there is no 32; U is not left of a variable-to-variable constraint, adding
            // 16; with no other term constraining it, 8 more, giving 88.
            List<TypeVariable> rankedVariables = variables.stream().sorted(Comparator.<TypeVariable, Integer>comparing(goodness::get).reversed()).collect(Collectors.toList());
            if (!rankedVariables.isEmpty()) {
                // Thrown when no variable could be concretized into a solution.
                UnificationException exception = null;
                // Variables are tried in rank order; the first whose binding leads to a full
                // solution returns, and the rest are never tried.
                for (TypeVariable <?> var : rankedVariables) {

                    try {
                        TypeDescriptor2 choice;
                        // The full constraint set is passed; splitByVariable keeps only
                        // constraints with this variable as one whole side.
                        List<Constraint> constraintsOnVar = newConstraints.constraints();
                        if (constraintsOnVar.isEmpty()) {
                            // No constraints: fall back to the default bound.
                            choice = Bound.DEFAULT.toTypeTerm();
                        } else {
                            // first holds terms the variable must equal or lie above; second holds
                            // the right sides where the variable is on the left.
                            Pair<List<TypeDescriptor2>, List<TypeDescriptor2>> split = splitByVariable(var, constraintsOnVar);
                            if (!split.first.isEmpty()) {
                                // Fixed point
                                choice = TypeTerms.fixedPoint(split.first);
                            } else {
                                List<TypeDescriptor2> rhs = split.second;

                                // LEAST UPPER BOUND
                                Optional<TypeDescriptor2> opt = TypeTerms.leastUpperBound(rhs);
                                if (opt.isPresent()) {
                                    choice = opt.get();
                                } else {
                                    // No least upper bound could be found. Prefer a
                                    // primitive candidate, else the first one.

                                    List<ClassTypeTerm> primitives = rhs.stream().filter(c -> c instanceof ClassTypeTerm).map(c -> (ClassTypeTerm) c).filter(c -> c.getRawClass().isPrimitive()).distinct().collect(Collectors.toList());
                                    // Whether one primitive or several, the first primitive is
                                    // taken; with none, the first term of rhs is taken.
                                    if (primitives.size() == 1) {
                                        choice = primitives.get(0);
                                    } else {
                                        choice = primitives.isEmpty() ? rhs.get(0) : primitives.get(0);
                                    }
                                }
                            }
                        }

                        TypeDescriptor2 type = choice;
                        // A choice that TypeTerms.isConstrainedBy ties to the variable is swapped
                        // for a class from typeLookup, or the attempt fails.
                        if (TypeTerms.isConstrainedBy(var, type)) {
                            type = concretize(var, type, typeLookup);
                        }
                        // Each choice binds a copy, so a failed one leaves no equality behind for the next.
                        ConstraintSet attempt = ConstraintSet.of(newConstraints.mappings(), newConstraints.constraints());
                        // The variable is bound to the chosen type and the whole set is solved
                        // again one level deeper; a UnificationException from concretize or the
                        // deeper call sends control to the next variable.
                        attempt.bind(var, type);
                        Unifier result = unifyReduced(attempt, typeLookup, depth + 1);
                        result.unhandledConstraints.addAll(leftovers);
                        return result;
                    } catch (UnificationException ex) {
                        exception = ex;
                    }
                }
                // Reached only after every variable failed. rankedVariables is not empty here, so
                // exception is set.
                throw Objects.requireNonNull(exception);
            }
        }

        // Reached when no subtype constraint has a variable side; the remaining mappings are
        // turned into the answer.
        Unifier unifier = new Unifier();
        unifier.unhandledConstraints.addAll(leftovers);
        
        newConstraints.prune();

        // Compute a substitution from the newConstraints obtained at this stage.
        {
            try {
                // Both checks are expected to pass at this stage, so a BindingException here
                // becomes an AssertionError rather than a checked failure.
                newConstraints.checkLeftHandSides();
            } catch (BindingException e) {
                throw new AssertionError("Unreachable because every variable on a lhs appears only in one lhs", e);
            }

            final com.zalviren.tir.types.term.Substitution substitution;
            try {
                substitution = newConstraints.toSubstitution();
            } catch (BindingException e) {
                throw new AssertionError("Unreachable because every variable on a lhs, doesn't appear in a rhs", e);
            }
            // Each mapping's term is rewritten through the substitution so chained bindings
            // resolve to their final term.
            for (Pair<TypeVariable<?>, TypeDescriptor2> cc : newConstraints.mappings()) {
                final TypeDescriptor2 toInst = substitution.apply(cc.second);
                // Terms still unresolved are left out, so a later Substitution.lookup on those
                // variables falls back to Bound.DEFAULT.
                if (toInst instanceof VariableTypeTerm
                        || toInst instanceof RawTypeTerm
                        || toInst instanceof WildcardTypeTerm) {
                    continue;
                }
                unifier.mappings.add(Pair.of(cc.first, toInst.toRuntimeType()));
            }
        }

        return unifier;
    }
    
    /**
     * Returns the first class from typeLookup, other than the type's own raw class, that passes a
     * trial unification of variable = candidate and variable <: type. A non-class type or an empty
     * candidate list fails without a cause; if every candidate fails, the last failure becomes the
     * cause.
     */
    private static TypeDescriptor2 concretize(TypeVariable<?> variable, TypeDescriptor2 type, Function<String, Stream<Class<?>>> typeLookup) throws UnificationException {
        if (type instanceof ClassTypeTerm) {
            ClassTypeTerm desc = (ClassTypeTerm) type;
            List<Class<?>> candidates = typeLookup.apply(desc.getRawClass().getTypeName())
                    .filter(c -> c != desc.getRawClass())
                    .collect(Collectors.toList());
            Exception cause = null;
            for (Class<?> candidate : candidates) {
                TypeDescriptor ndesc = TypeDescriptor2.of(candidate);
                List<Constraint> constraints = new ArrayList<>();
                constraints.add(Constraint.forVariable(variable).isEqualTo(ndesc));
                constraints.add(Constraint.forVariable(variable).isSubtypeOf(type));
                try {
                    // The trial uses the one-argument unify, so it has no lookup of its own and
                    // cannot concretize further; its result is discarded and only success matters.
                    unify(constraints);
                } catch (UnificationException | IntractableException | BindingException | DepthExceededException re) {
                    cause = re;
                    continue;
                }
                return ndesc;
            }
            if (cause != null) {
                throw new UnificationException(new VariableTypeTerm(variable), type, cause);
            }
        }
        throw new UnificationException(new VariableTypeTerm(variable), type);
    }
    
    /**
     * Normalize a list of constraints by removing literal bounds for raw types.
     * 
     * @param newC constraints
     * @return normalized constraints
     */
    private static List<Constraint> normalize(List<Constraint> newC) {
        // Example: T = List (raw) is kept, List (raw) <: T becomes T = List, while T <: List (raw)
        // and a raw left against a non-variable right are dropped.
        List<Constraint> cs = new ArrayList<>();
        for (Constraint cc : newC) {
            if (cc.right instanceof RawTypeTerm) {
                if (cc.equality && cc.left instanceof VariableTypeTerm) {
                    cs.add(cc);
                }
            } else if (cc.left instanceof RawTypeTerm) {
                if (cc.right instanceof VariableTypeTerm) {
                    cs.add(new Constraint(cc.right, cc.left, true));
                }
            } else {
                cs.add(cc);
            }
        }
        return cs;
    }

    private static Pair<List<TypeDescriptor2>, List<TypeDescriptor2>> splitByVariable(TypeVariable var, List<Constraint> constraints) {
        List<TypeDescriptor2> lhs = new ArrayList<>(), rhs = new ArrayList<>();
        for (Constraint r : constraints) {
            // Variables are compared with equals, and a constraint with the variable on both sides
            // counts only as a left-side match.
            boolean lVar = r.left.asTypeVariable().map(c -> c.equals(var)).orElse(Boolean.FALSE);
            boolean rVar = r.right.asTypeVariable().map(c -> c.equals(var)).orElse(Boolean.FALSE);
            if (lVar) {
                rhs.add(r.right);
                if (r.equality) {
                    lhs.add(r.right);
                }
            } else if (rVar) {
                lhs.add(r.left);
                if (r.equality) {
                    lhs.add(r.left);
                }
            }
        }
        return Pair.of(lhs, rhs);
    }

    /**
     * A constraint needs no splitting when its left side is a variable, its right side has no type
     * arguments, or it is an equality with an unparameterized left side. Example: T <: List<U> is
     * reduced, while ArrayList<String> <: List<T> is not.
     */
    private static boolean isReduced(Constraint c) {
        return (c.left instanceof VariableTypeTerm) || !c.right.isParameterized() || (c.equality && !c.left.isParameterized());
    }

    /**
     * Depth-first search up the supertype frames, returning the first frame whose raw type equals
     * target. A TypeException while listing supertypes ends the search at that level with no result.
     */
    private static Optional<Frame2> findFrame(@Nullable Frame2 frame, Type target) {
        // null and non-class terms end this branch without a match.
        if (frame == null) {
            return Optional.empty();
        } else if (!(frame.term instanceof ClassTypeTerm)) {
            return Optional.empty();
        } else if (((ClassTypeTerm)frame.term).getRawClass().equals(target)) {
            return Optional.of(frame);
        } else {
            List<Frame2> supers;
            try {
                supers = TypeTerms.supertypeFrames((ClassTypeTerm) frame.term);
            } catch (TypeException e) {
                return Optional.empty();
            }
            for (Frame2 in : supers) {
                // Each supertype frame inherits the constraints gathered below it, so a match
                // carries everything collected on its path.
                in.constraints.addAll(frame.constraints);
                Optional<Frame2> op = findFrame(in, target);
                if (op.isPresent()) {
                    return op;
                }
            }
            return Optional.empty();
        }
    }

    @Nullable
    private static List<Constraint> decompose(TypeDescriptor2 a, TypeDescriptor2 b) {
        // Exactly one array side cannot match.
        if (b instanceof ArrayTypeTerm != a instanceof ArrayTypeTerm) {
            return null;
        } else if (b instanceof VariableTypeTerm || a instanceof VariableTypeTerm) {
            // Variables are not decomposed.
            return null;
        } else if (b instanceof ClassTypeTerm && a instanceof ClassTypeTerm) {
            // Class terms must share one raw class; List against Set gives null.
            Type pa = ((ClassTypeTerm) b).getRawClass();
            Type pb = ((ClassTypeTerm) a).getRawClass();
            if (!pa.equals(pb)) {
                return null;
            }
        }

        // Argument lists of different length give null; zero arguments on both sides give an empty
        // list, which the caller counts as success with nothing new to solve.
        TypeDescriptor2[] paramsA = a.getTypeArguments();
        TypeDescriptor2[] paramsB = b.getTypeArguments();
        if (paramsB.length != paramsA.length) {
            return null;
        }
        List<Constraint> constraints = new ArrayList<>();
        for (int idx = 0; idx < paramsB.length; ++idx) {
            // Arguments are paired by position and always as equalities, even when the caller
            // started from a subtype constraint.
            constraints.add(Constraint.forTerm(paramsA[idx]).isEqualTo(paramsB[idx]));
        }
        return constraints;
    }

    @Override
    public String toString() {
        // Lists the mappings, then the unhandled constraints, each line ended with the platform
        // line separator.
        StringBuilder out = new StringBuilder();
        String n = System.lineSeparator();
        out.append("== begin unifier ==").append(n);
        out.append("Mappings (").append(this.mappings.size()).append("):").append(n);
        for (Pair<TypeVariable<?>, Bound> mapping : mappings) {
            out.append(" ").append(mapping.first).append(" = ").append(mapping.second).append(n);
        }
        out.append(n);
        if (unhandledConstraints.isEmpty()) {
            out.append("No unhandled constraint.").append(n);
        } else {
            int sz = unhandledConstraints.size();
            out.append("Unhandled constraints (").append(sz).append(")").append(n);
            for (Constraint r : unhandledConstraints) {
                out.append(" ").append(r).append(n);
            }
        }
        out.append("== end unifier ==").append(n);
        return out.toString();
    }
}
