package com.zalviren.fuzztest.rules;

import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.nio.file.Path;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Base class for custom input rules that build values for requested types.
 */
public abstract class CustomInputRule {

    /** The context used by the rule to build its expressions. */
    protected final ClassLoaderProvider context;

    /** A filter used to determine whether this {@link CustomInputRule} accepts a request. */
    protected final Predicate<ValueRequest> filter;

    /** The file the rule was read from, if any. */
    @Nullable protected final Path file;

    /** The name of the rule. */
    protected final String name;

    /**
     * The file is null for rules not read from a file, and CustomRuleProvider then skips logging
     * them.
     */
    protected CustomInputRule(
            final ClassLoaderProvider context,
            final Predicate<ValueRequest> filter,
            @Nullable final Path file,
            final String name) {
        this.context = context;
        this.filter = filter;
        this.file = file;
        this.name = name;
    }

    protected abstract boolean matchesValue(TypeDescriptor2 newTypeDescriptor);

    /**
     * The shared directory is not used here; only the filter decides. Subclasses may override this
     * method.
     */
    public boolean accepts(ValueRequest vr, Path sharedDirectory) {
        return filter.test(vr);
    }

    protected abstract BlockResult buildRule(final TypeDescriptor2 type, final ValueRequest vr);

    /**
     * Gets the priority of values built by this rule, added to the provider's base weight. The
     * default implementation returns 0; derived classes may override it.
     *
     * @return the priority of this rule
     */
    protected int getPriority() {
        // A priority of zero leaves the provider's base weight unchanged as the member's rank.
        return 0;
    }
}
