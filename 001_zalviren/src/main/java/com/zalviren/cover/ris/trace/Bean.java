/*
 * Describes one bean found in a recorded context: its name, type name, scope, tags for the bean
 * object and its context, an optional proxy target and source, and its dependency tags. Identity
 * is the pair of bean tag and context tag, compared by reference, so two records of one instance
 * in one context are equal whatever their dependency arrays hold.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.ris.reflect.ReflectionUtils;

import java.util.Objects;

import javax.annotation.Nullable;

public class Bean {
    public final String name;
    public final String typeName;

    public enum Scope {
        SINGLETON,
        PROTOTYPE,
        REQUEST,
        SESSION,
        APPLICATION,
        WEBSOCKET
    }

    public final Tag bean;
    @Nullable
    public final Tag aopTarget;
    public final Tag context;
    @Nullable
    public final Tag source;
    public final Tag[] dependencies;
    public final Bean.Scope scope;

    public Bean(String name, String typeName, Bean.Scope scope, Tag bean, @Nullable Tag aopTarget, @Nullable Tag source, Tag context, Tag[] dependencies) {
        // These assertions run only when the JVM has assertions enabled, and require isNull to be
        // false for the bean tag, the context tag and any non-null source.
        assert source == null || !source.isNull() : "Expected source.isNull to be false";
        assert !bean.isNull() : "Expected bean.isNull to be false";
        assert !context.isNull() : "Expected context.isNull to be false";

        this.name = name;
        this.scope = scope;
        this.bean = bean;
        this.aopTarget = aopTarget;
        this.typeName = typeName;
        this.source = source;
        this.context = context;
        this.dependencies = dependencies;
    }

    /**
     * Copies every field of b except the dependency array, which is replaced by the given one.
     */
    Bean(Bean b, Tag[] dependencies) {
        this(b.name, b.typeName, b.scope, b.bean, b.aopTarget, b.source, b.context, dependencies);
    }

    @Override
    public String toString() {
        String deps = ReflectionUtils.joinNames(this.dependencies);
        return String.format("Bean: name='%s' scope='%s', bean='%s', aoptarget='%s', source='%s', context='%s', deps={%s}",
                this.name,
                this.scope,
                this.bean.describe(),
                this.aopTarget != null ? this.aopTarget.describe() : "null",
                this.source,
                this.context.describe(),
                deps
        );
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Bean)) return false;
        Bean that = (Bean) o;
        // Compares tags with == rather than equals; the assertions that follow require equal beans
        // to also agree on name, proxy target, scope and source.
        boolean equals = this.bean == that.bean && this.context == that.context;
        assert !equals || this.name.equals(that.name) : "Two equal beans must have the same name";
        assert !equals || Objects.equals(this.aopTarget, that.aopTarget) : "Two equal beans must have the same aoptarget";
        assert !equals || this.scope.equals(that.scope) : "Two equal beans must have the same scope";
        assert !equals || Objects.equals(this.source, that.source) : "Two equal beans must have the same source";
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the same two tags that equals compares, so beans that are equal always share a
        // hash.
        return Objects.hash(this.bean, this.context);
    }
}
