/*
 * Adds assertions to a test by running an AssertionGenerator whose recorder comes from a
 * SpringTestGeneratorFactory built on the session's Spring proxy and user class loader. create
 * reads the index, the soft per-method timeout in milliseconds and the Spring proxy from the
 * session, and it builds a FactoryMethodProvider for the given package. The session's Spring proxy
 * must already be set when create is called. addAssertions builds a new recorder factory and
 * object classifier on each call and always uses the stored proxy.
 */
package com.zalviren.fuzztest.generation3;

import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.ObjectClassifier;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generation2.AssertionAdder;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Assertion adder that generates assertions through a Spring test generator factory built on the Spring proxy.
 */
public class SpringProxyAssertions implements AssertionAdder {
    private final ClassInfoIndex classInfoIndex;
    /**
     * Soft per-method timeout converted to milliseconds once, in create.
     */
    private final long softTimeoutMillis;
    private final FactoryMethodProvider resolver;
    private final SpringProxy springProxy;
    private final ClassLoader classLoader;

    private SpringProxyAssertions(
        ClassInfoIndex classInfoIndex,
        long softTimeoutMillis,
        FactoryMethodProvider resolver,
        SpringProxy springProxy,
        ClassLoader classLoader) {
        this.classInfoIndex = classInfoIndex;
        this.softTimeoutMillis = softTimeoutMillis;
        this.resolver = resolver;
        this.springProxy = springProxy;
        this.classLoader = classLoader;
    }

    public static SpringProxyAssertions create(FuzzSession session, String packageName) {
        // The check runs only when JVM assertions are enabled; without them a null proxy is stored
        // unchanged.
        assert Objects.nonNull(session.getSpringProxy()) : "Lite spring proxy should have been initialized before scenarios";

        return new SpringProxyAssertions(
            session.getIndexReader(),
            session.getSettings().getPerMethodTimeouts().getSoftTimeout().toMillis(),
            new FactoryMethodProvider(
                packageName,
                session.getUserClassLoader(), session.getIndexReader()),
            session.getSpringProxy(), session.getUserClassLoader());
    }

    @Override
    public Tir addAssertions(final Tir test, @Nullable MemberProvider memberProvider, @Nullable SpringProxy springProxy) {
        // Uses the proxy stored at creation; the springProxy and memberProvider arguments play no
        // part in the result.
        SpringTestGeneratorFactory recorderFactory = new SpringTestGeneratorFactory(this.springProxy, this.classLoader);

        final AssertionGenerator assertionGenerator = new AssertionGenerator(
            classInfoIndex,
            ObjectClassifier.create(
                test,
                classInfoIndex));

        return assertionGenerator.withRecorder(recorderFactory).generate(test, false, this.resolver, this.softTimeoutMillis);
    }
}
