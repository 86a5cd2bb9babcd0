/*
 * Describes one bean captured as tape values: its name, class, scope, the bean value itself, an
 * optional AOP target and source, the context it lives in, and its dependency values. Identity
 * rests only on the bean and context values, compared by reference. equals asserts that the other
 * descriptive fields agree whenever that pair matches, and hashCode hashes the same pair. A
 * package-level copy constructor rebuilds a definition with a different dependency array and keeps
 * every other field.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.ris.member.MemberResolver;

import java.util.Objects;

import javax.annotation.Nullable;

public class BeanDefinition {
    public final String name;
    public final BeanScope scope;
    public final TapeValue bean;
    @Nullable public final TapeValue aopTarget;
    public final String className;
    @Nullable public final TapeValue source;
    public final TapeValue context;
    public final TapeValue[] dependencies;
    public enum BeanScope {
        SINGLETON,
        PROTOTYPE,
        REQUEST,
        SESSION,
        APPLICATION,
        WEBSOCKET
    }

    public BeanDefinition(
        String name,
        String className,
        BeanScope scope,
        TapeValue bean,
        @Nullable TapeValue aopTarget,
        @Nullable
        TapeValue source,
        TapeValue context,
        TapeValue[] dependencies) {
        // With assertions enabled, bean and context must hold non-null tape values, and so must
        // source when it is present. A source of Java null is allowed and means absent.
        assert source == null || !source.isNull() : "Expected source.isNull to be false";
        assert !bean.isNull() : "Expected bean.isNull to be false";
        assert !context.isNull() : "Expected context.isNull to be false";
        this.name = name;
        this.scope = scope;
        this.bean = bean;
        this.aopTarget = aopTarget;
        this.className = className;
        this.source = source;
        this.context = context;
        this.dependencies = dependencies;
    }

    /**
     * Copies every field of other but substitutes allDependencies, so the public constructor's
     * assertions run again on the copied values.
     */
    BeanDefinition(BeanDefinition other, TapeValue[] allDependencies) {
        this(
                other.name,
                other.className,
                other.scope,
                other.bean,
                other.aopTarget,
                other.source,
                other.context,
                allDependencies);
    }

    @Override
    public String toString() {
        String depStr = MemberResolver.describe(dependencies);
        // aopTarget is optional, so when it is absent the literal text null is printed in its
        // place.
        return String.format(
                "Bean: name='%s' scope='%s', bean='%s', aoptarget='%s', source='%s', context='%s',"
                        + " deps={%s}",
                name,
                scope,
                bean.describe(),
                aopTarget != null ? aopTarget.describe() : "null",
                source,
                context.describe(),
                depStr);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeanDefinition)) {
            return false;
        }
        BeanDefinition other = (BeanDefinition) obj;
        // The comparison is by reference, so two definitions built from distinct TapeValue objects
        // are unequal even if those objects describe the same thing.
        boolean equal = bean == other.bean && context == other.context;
        // These checks only fire when equal is true and assertions are on. A mismatch then fails
        // the assertion instead of making equals return false.
        assert !equal || name.equals(other.name) : "Two equal beans must have the same name";
        assert !equal || Objects.equals(aopTarget, other.aopTarget)
                : "Two equal beans must have the same aoptarget";
        assert !equal || scope.equals(other.scope) : "Two equal beans must have the same scope";
        assert !equal || Objects.equals(source, other.source)
                : "Two equal beans must have the same source";
        return equal;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bean, context);
    }
}
