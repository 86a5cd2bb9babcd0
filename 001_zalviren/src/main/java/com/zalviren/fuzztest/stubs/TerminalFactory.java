package com.zalviren.fuzztest.stubs;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.fuzztest.emptiness.ValueScorer;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Not instantiable; every entry point is a static factory method.
 */
public final class TerminalFactory {
    private TerminalFactory() {}

    /**
     * Shared default scorer that the overloads without a scorer argument pass on; every caller of
     * those overloads uses this one instance.
     */
    public static final StringHelper defaultScorer = new StringHelper();

    /** Create a candidate for a single value.
     * @param type the type this will evaluate to
     * @param value the actual value wrapped by this candidate
     * @param rank the rank (score) to give to the candidate
     * @param provider the member provider that knows about resolving the members of this value
     * @param scorer the value scorer to use when scaling the value's score
     * @return a ranked member for the candidate
     */
    public static RankedMember createCandidate(
        final TypeDescriptor2 type,
        @Nullable final Object value,
        final int rank,
        final MemberProvider provider,
        final ValueScorer scorer) {
        // The same expression is both the block's only statement and its result, so the block
        // evaluates straight to the wrapped value.
        final ImmediateExpression expression = new ImmediateExpression(type, value);
        final BlockResult candidate = new BlockResult(Collections.singletonList(expression), expression);
        // The stored rank is the scorer's scaled value, not the raw rank argument.
        return new RankedMember(candidate, scorer.scale(type, value, rank), provider);
    }

    /** Create a ranked member candidate for each of the values given.
     * @param type the type these values will evaluate to
     * @param values the values represented by the candidates
     * @param rank the rank to super-impose on all of the values
     * @param provider the provider of members for this candidate
     * @param scorer the value scorer to use when scaling each value
     * @return a list of ranked candidate members for each of the values in order given
     */
    public static List<RankedMember> createCandidates(
        final TypeDescriptor2 type,
        @Nullable final Object[] values,
        final int rank,
        final MemberProvider provider,
        final ValueScorer scorer) {
        final List<RankedMember> accumulator = new ArrayList<>();
        // A null array gives an empty list rather than an exception.
        if (values == null) {
            return Collections.emptyList();
        }
        for (int i = 0; i < values.length; i = i + 1) {
            // Each later value ranks one lower before scaling, so earlier values are preferred:
            // rank 10 with three values gives 10, 9 and 8. A small rank can go negative, e.g. 1
            // with three values gives 1, 0 and -1.
            final int valueRank = rank - i;
            final RankedMember candidate = createCandidate(type, values[i], valueRank, provider, scorer);
            accumulator.add(candidate);
        }
        return accumulator;
    }

    /** Version of {@code createCandidates(...)} accepting a List of objects instead of an Object[].
     * @param type the type these values will evaluate to
     * @param values the values represented by the candidates
     * @param rank the rank to super-impose on all of the values
     * @param provider the provider of members for this candidate
     * @param scorer the value scorer to use when scaling each value
     * @return a list of ranked candidate members for each of the values in order given
     */
    public static List<RankedMember> createCandidates(
        final TypeDescriptor2 type,
        final List<Object> values,
        final int rank,
        final MemberProvider provider,
        final ValueScorer scorer) {
        // The list must not be null: toArray on a null list throws NullPointerException, whereas
        // the array overload returns an empty list.
        return createCandidates(type, values.toArray(), rank, provider, scorer);
    }

    /** Create a ranked member candidate for each of the values given, using the default {@link ValueScorer}.
     * @param type the type these values will evaluate to
     * @param values the values represented by the candidates
     * @param rank the rank to super-impose on all of the values
     * @param provider the provider of members for this candidate
     * @return a list of ranked candidate members for each of the values in order given
     */
    public static List<RankedMember> createCandidates(
        final TypeDescriptor2 type,
        final Object[] values,
        final int rank,
        final MemberProvider provider) {
        // Falls back to the shared default scorer.
        return createCandidates(type, values, rank, provider, defaultScorer);
    }

    /** Version of {@code createCandidates(...)} accepting a List of objects instead of an Object[],
     * using the default {@link ValueScorer}.
     * @param type the type these values will evaluate to
     * @param values the values represented by the candidates
     * @param rank the rank to super-impose on all of the values
     * @param provider the provider of members for this candidate
     * @return a list of ranked candidate members for each of the values in order given
     */
    public static List<RankedMember> createCandidates(
        final TypeDescriptor2 type,
        final List<Object> values,
        final int rank,
        final MemberProvider provider) {
        // Falls back to the shared default scorer.
        return createCandidates(type, values.toArray(), rank, provider, defaultScorer);
    }

    /** Find the best block for a call to the given member of the owner type. */
    public static Optional<BlockResult> solveForValue(
        final ClassTypeTerm owner,
        final NameAndDescriptor member,
        final TypeDescriptor2[] actuals,
        final ValueRequest current,
        final ClassLoaderProvider loaderProvider,
        final CandidateProvider candidates) {
        // Flags are resolved from the owner's loader, the member's name and descriptor, and the
        // raw types of the actual arguments, in argument order.
        final ArgumentFlags flags =
            ArgumentFlags.fromTypeToken(loaderProvider.resolveMethod(
                owner.toRuntimeType(),
                member.name,
                member.descriptor,
                Stream.of(actuals).map(TypeDescriptor2::toRuntimeType).collect(Collectors.toList())));
        final boolean isStaticInitializer = member.isStaticInitializer();
        // Carries over the index, provider, owner, label and context of the current request.
        final ObjectRequest request =
            ObjectRequest.builder(current.getIndex(), current.getOrigin())
                .setOwner(current.getOwner())
                .setLabel(current.getLabel())
                .setContext(current.getContext())
                .build();
        // Empty when no candidate is found; only the resolved member's block is returned and its
        // rank is dropped.
        return candidates
            .findBestValue(flags, request)
            .map(resolved -> resolved.value);
    }
}
