package com.zalviren.fuzztest.rules;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.util.TypeHelper;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Support {@link MemberProvider} for the generation of common expected types.
 */
public class BuiltinRuleProvider implements MemberProvider {

    /**
     * Each method handle is looked up once, when the class is loaded, and shared by every rule
     * this provider builds.
     */
    private static final ArgumentFlags compilePattern =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(Pattern.class, "compile", String.class));

    private static final ArgumentFlags getSystemProperty =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(System.class, "getProperty", String.class));

    /**
     * Paths.get is declared with varargs, so the lookup names the String[] parameter and callers
     * must pass the remaining parts as an explicit String array.
     */
    private static final ArgumentFlags pathsGet =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(Paths.class, "get", String.class, String[].class));

    private static final ArgumentFlags pathToFile =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(Path.class, "toFile"));

    private static final ArgumentFlags pathToUri =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(Path.class, "toUri"));

    private static final ArgumentFlags uriToUrl =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(URI.class, "toURL"));

    private static final ArgumentFlags getTimeZone =
            ArgumentFlags.ofDeclaringClass(
                    TypeHelper.findMethod(TimeZone.class, "getTimeZone", String.class));

    /**
     * Maps types for which we know how to generate inputs to the factory building the rule for
     * that type.
     */
    public static final Map<
            Class<?>, BiFunction<TestTirBuilder, TypeDescriptor, Step>>
            ruleFactories;

    /* static map initialisation */
    static {
        // A LinkedHashMap keeps registration order, so iterating ruleFactories visits the types in
        // the order they are put below.
        Map<Class<?>, BiFunction<TestTirBuilder, TypeDescriptor, Step>>
                factories = new LinkedHashMap<>();

        factories.put(Pattern.class, BuiltinRuleProvider::txtFileName);
        factories.put(Path.class, BuiltinRuleProvider::tempTestFilePath);
        factories.put(File.class, BuiltinRuleProvider::tempTestFile);
        factories.put(URI.class, BuiltinRuleProvider::tempTestUri);
        factories.put(URL.class, BuiltinRuleProvider::tempTestUrl);
        // Unlike the other factories, classForName reads its target, so it must be called with a
        // non-null TypeDescriptor.
        factories.put(Class.class, BuiltinRuleProvider::classForName);
        factories.put(TimeZone.class, BuiltinRuleProvider::losAngelesTimeZone);

        // Wrapped so that the public static map cannot be changed by callers after initialisation.
        ruleFactories = Collections.unmodifiableMap(factories);
    }

    private final ClassLoaderProvider tirContext;
    private final int priority;

    /**
     * Static factory function for creating a rule to generate a {@link Pattern} matching names of
     * ".txt" files.
     *
     * @param builder the builder to use to create the {@link Step}
     * @return the {@link Step} compiling the pattern
     */
    public static Step txtFileName(
            TestTirBuilder builder, @Nullable TypeDescriptor target) {
        // In Java source "\\." is a single backslash-dot, so the regex is .*\.txt: any string
        // ending in a literal ".txt".
        return builder.invokeStatic(compilePattern, builder.immediate(".*\\.txt"));
    }

    /**
     * Static factory function for creating a rule to generate a {@link Path} for a temporary test
     * file.
     *
     * <p>The body of the rule being generated is expected to be something like this:
     *
     * <pre>{@code
     * static Path tempTestFilePathRule() {
     *     String tmpDir = System.getProperty("java.io.tmpdir");
     *     return Paths.get(tmpDir, "test.txt");
     * }
     * }</pre>
     *
     * @param builder the builder to use to create the {@link Step}
     * @return the {@link Step} to use as the expression for the generation rule for a
     *     {@code Path} value
     */
    public static Step tempTestFilePath(
            TestTirBuilder builder, @Nullable TypeDescriptor target) {
        Step tmpDirProperty = builder.immediate("java.io.tmpdir");

        ActStep tmpDir = builder.invokeStatic(getSystemProperty, tmpDirProperty);

        // The file name is wrapped in a one-element String array to fill the varargs parameter,
        // giving a path like <tmpdir>/test.txt.
        return builder.invokeStatic(
                pathsGet,
                tmpDir,
                builder.newArrayLiteral(
                        TypeTerms.stringType, new Step[] {builder.immediate("test.txt")}));
    }

    /**
     * Static factory function for creating a rule to generate a {@link java.io.File} for a
     * temporary file named "test.txt" located in the system-dependent default temporary-file
     * directory.
     *
     * @param builder the builder to use to create the {@link Step}
     * @return an {@link Step} providing an expression of type {@link java.io.File} for the temp
     *     test file
     */
    public static Step tempTestFile(TestTirBuilder builder, @Nullable TypeDescriptor target) {
        // A null target is passed because tempTestFilePath never reads it.
        Step testPath = tempTestFilePath(builder, null);
        return builder.invokeInstance(pathToFile, testPath, new Step[0]);
    }

    /**
     * Static factory function for creating a rule to generate a {@link URI} for a temporary file
     * named "test.txt" located in the system-dependent default temporary-file directory.
     *
     * @param builder the builder to use to create the {@link Step}
     * @return an {@link Step} providing an expression of type {@link URI} for the temp test file
     */
    public static Step tempTestUri(TestTirBuilder builder, @Nullable TypeDescriptor target) {
        Step testUri = tempTestFilePath(builder, null);
        return builder.invokeInstance(pathToUri, testUri, new Step[0]);
    }

    /**
     * Static factory function for creating a rule to generate a {@link URL} for a temporary file
     * named "test.txt" located in the system-dependent default temporary-file directory.
     *
     * @param builder the builder to use to create the {@link Step}
     * @return an {@link Step} providing an expression of type {@link URL} for the temp test file
     */
    public static Step tempTestUrl(TestTirBuilder builder, @Nullable TypeDescriptor target) {
        // Built on the URI rule, so the generated chain is getProperty, then Paths.get, then
        // toUri, then toURL.
        Step testUri = tempTestUri(builder, null);
        return builder.invokeInstance(uriToUrl, testUri, new Step[0]);
    }

    /**
     * Static factory function for creating a rule to generate a {@link Class} for a
     * for a given erasure of a generic Class type by invoking forName().
     *
     * @param builder the builder to use to create the {@link Step}
     * @return an {@link Step} providing an expression of the Class for the given erasure
     */
    public static Step classForName(TestTirBuilder builder, TypeDescriptor target) {
        // The cast to ClassTypeTerm below also relies on the target being a Class type. Assertions
        // may be disabled at run time.
        assert target.getOptionalRawClass().equals(Optional.of(Class.class))
                : "Target type should be an instance of java.lang.Class";
        // A raw Class target has no type argument, so it falls back to Object and the call becomes
        // Class.forName("java.lang.Object").
        Class<?> erasure = Object.class;
        if (target.isParameterized()) {
            TypeDescriptor2[] genericitySpec = target.getTypeArguments();
            assert genericitySpec.length == 1 : "Class should have exactly one type argument";
            TypeDescriptor2 argument = TypeTerms.resolveWildcards(genericitySpec[0]);
            // Optional.get throws NoSuchElementException if the resolved argument has no erasure.
            erasure = argument.getOptionalRawClass().get();
        }
        // getName returns the binary name, for example "java.util.Map$Entry" for a nested class,
        // which is the form Class.forName accepts.
        String className = erasure.getName();
        // These method flags depend on the target, so they are built on every call instead of
        // being held in a static field.
        return builder.invokeStatic(
                ArgumentFlags.of(
                        TypeHelper.findMethod(Class.class, "forName", String.class),
                        (ClassTypeTerm) target),
                builder.immediate(className));
    }

    /**
     * Creates a provider of built-in generation rules.
     *
     * @param priority the priority to be assigned to resolved values.
     * @param context the context used to create the builders for the rules.
     */
    public BuiltinRuleProvider(int priority, ClassLoaderProvider context) {
        this.tirContext = context;
        this.priority = priority;
    }

    /**
     * The zone ID is always the same, so the generated value does not depend on the default zone
     * of the machine running the test.
     */
    public static Step losAngelesTimeZone(
            TestTirBuilder builder, @Nullable TypeDescriptor target) {
        ImmediateExpression laTimeZone = builder.immediate("America/Los_Angeles");
        return builder.invokeStatic(getTimeZone, laTimeZone);
    }

    /**
     * {@inheritDoc}
     *
     * <p>If a factory is registered in {@link #ruleFactories} for the erasure of the given type, it
     * is invoked to build the rule, which is returned as a {@link RankedMember} with the priority
     * configured at construction.
     */
    @Override
    public final List<RankedMember> resolveMembers(final TypeDescriptor type, ValueRequest request) {
        // Lookup uses the exact erasure only, so a subclass of a registered type has no entry. A
        // type with no erasure looks up a null key, which is never registered. Either case returns
        // an empty list.
        return java.util.stream.Stream.ofNullable(ruleFactories.get(type.getOptionalRawClass().orElse(null)))
                .map(
                        factory -> {
                            // Each resolution gets its own builder, so the steps of one rule are
                            // not mixed into another.
                            TestTirBuilder builder = TestTirBuilder.create(this.tirContext);
                            Step rule = factory.apply(builder, type);
                            return new RankedMember(builder.buildBlockResult(rule), this.priority, this);
                        })
                .collect(Collectors.toList());
    }
}
