/*
 * Provides values of Date and nine java.time types as steps that read the current time when the
 * generated code runs. The constructor fills generatorsByType with one step factory per type.
 * matchesValue reports whether a requested descriptor is registered, and buildRule looks up its
 * factory and wraps the resulting step in a block. Each factory resolves its member through the
 * rule's context: Date through its no-argument constructor, the other nine through their static
 * no-argument now().
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Generates current date and time values for {@link Date} and java.time types.
 */
public final class JavaTimeGenerator extends CustomInputRule {

    /**
     * Keyed by descriptors built with TypeDescriptor2.of, so a lookup hits only for a descriptor
     * equal to one of these. Insertion order keeps keySet in registration order for the error
     * message.
     */
    private final Map<TypeDescriptor2, Function<TestTirBuilder, Step>> generatorsByType = new LinkedHashMap<>();

    public JavaTimeGenerator(ClassLoaderProvider contextFactory) {
        super(contextFactory, ContextPredicates.anyContext(), null, "code");
        register(Date.class, this::createDate);
        register(Instant.class, this::createInstant);
        register(LocalDate.class, this::createLocalDate);
        register(LocalDateTime.class, this::createLocalDateTime);
        register(LocalTime.class, this::createLocalTime);
        register(OffsetDateTime.class, this::createOffsetDateTime);
        register(OffsetTime.class, this::createOffsetTime);
        register(Year.class, this::createYear);
        register(YearMonth.class, this::createYearMonth);
        register(ZonedDateTime.class, this::createZonedDateTime);
    }

    /**
     * Registering the same class again would replace its earlier factory.
     */
    private void register(Class<?> klass, Function<TestTirBuilder, Step> generator) {
        generatorsByType.put(TypeDescriptor2.of(klass), generator);
    }

    @Override
    protected final boolean matchesValue(TypeDescriptor2 value) {
        return generatorsByType.containsKey(value);
    }

    @Override
    protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest value) {

        Function<TestTirBuilder, Step> generator = generatorsByType.get(type);

        // Unregistered types are rejected with the list of registered descriptors; for example, a
        // request for Duration lists all ten.
        if (generator == null) {
            throw new IllegalArgumentException(
                "Type " +
                    type +
                    " should be one of " +
                    generatorsByType.keySet());
        }

        // A fresh builder per call keeps each block to the steps of one value.
        TestTirBuilder builder = TestTirBuilder.create(this.context);

        return builder.buildBlockResult(generator.apply(builder));
    }

    /**
     * The signature names the constructor by its JVM name <init> with no parameters, and the
     * resolved constructor becomes a construct step with no arguments.
     */
    private Step createDate(TestTirBuilder tirBuilder) {
        MethodSignature constructor = MethodSignature.fromMember(Date.class, "<init>", new Class[0]);
        return tirBuilder.construct(
            ArgumentFlags.fromTypeToken(this.context.resolveConstructor(
                this.context.resolveClass(constructor.className),
                constructor.descriptor,
                Collections.emptyList())),
            new Step[0]);
    }

    /**
     * The step invokes Instant.now() instead of embedding a fixed instant, so the value is taken
     * when the generated test executes.
     */
    private Step createInstant(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(Instant.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    /**
     * Same shape as createInstant: it resolves the class, then the static method by name and
     * descriptor, and invokes it with no arguments.
     */
    private Step createLocalDate(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(LocalDate.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    private Step createLocalDateTime(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(LocalDateTime.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    private Step createLocalTime(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(LocalTime.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    /**
     * Like the other now() factories, this uses the zone-less overload, so the result depends on
     * the default clock and zone wherever the test runs.
     */
    private Step createOffsetDateTime(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(OffsetDateTime.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    private Step createOffsetTime(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(OffsetTime.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    private Step createYear(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(Year.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    private Step createYearMonth(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(YearMonth.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }

    /**
     * Last registered factory, so ZonedDateTime appears last in the error message's list of types.
     */
    private Step createZonedDateTime(TestTirBuilder tirBuilder) {
        MethodSignature now = MethodSignature.fromMember(ZonedDateTime.class, "now", new Class[0]);
        return tirBuilder.invokeStatic(ArgumentFlags.fromTypeToken(this.context.resolveMethod(
            this.context.resolveClass(now.className),
            now.methodName,
            now.descriptor,
            Collections.emptyList())));
    }
}
