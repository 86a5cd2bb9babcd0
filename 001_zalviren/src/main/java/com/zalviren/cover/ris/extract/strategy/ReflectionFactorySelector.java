/*
 * Builds a creation step for an object the trace shows being constructed, either as a reflective
 * lookup or as a call to a known factory method. Construction of java.lang.reflect Method,
 * Constructor and Field objects becomes a call to Class.getDeclaredMethod, getDeclaredConstructor
 * or getDeclaredField, fed with variables built from the recorded constructor arguments. Any other
 * class is loaded and matched against a static table of factories for FileChannel, File and Path.
 * The table is filled once at class initialisation, and lookup falls back to supertypes. Among
 * recorded calls for the value, the first registered factory with a call that starts before the
 * use's deadline becomes a simple call step.
 */
package com.zalviren.cover.ris.extract.strategy;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.arrange.ArrangeStep;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Selects an invocation that does Java reflection calls.
 */
public class ReflectionFactorySelector implements InvocationSelector {

    private static final Logger LOGGER = LogSupport.getLogger(ReflectionFactorySelector.class);

    /**
     * Keyed by the produced type, with factories kept in registration order; that order sets which
     * factory resolve tries first.
     */
    private static final Map<Class<?>, List<MethodSignature>> factoriesByClass = new LinkedHashMap<>();
    /**
     * Signatures of the Class lookup methods used to rebuild reflective objects; failure to find
     * them aborts class initialisation.
     */
    private static final MethodSignature GET_DECLARED_METHOD;
    private static final MethodSignature GET_DECLARED_CONSTRUCTOR;
    private static final MethodSignature GET_DECLARED_FIELD;

    static {
        // Both Files.newByteChannel overloads are registered under FileChannel, the option-array
        // form first.
        registerMethod(FileChannel.class, Files.class, "newByteChannel",
            Path.class, OpenOption[].class);
        registerMethod(FileChannel.class, Files.class, "newByteChannel",
            Path.class, Set.class, FileAttribute[].class);

        // The pattern is matched against name and descriptor, selecting createTempFile overloads
        // with exactly two reference parameters.
        registerAll(File.class, MethodSignature.findAll(File.class, "createTempFile:\\([^;]*;[^;]*;\\)"));
        // Every Paths.get overload returning Path is registered.
        registerAll(Path.class, MethodSignature.findAll(Paths.class, "get:\\(.*\\)Ljava/nio/file/Path;"));
        // Appended after the Paths.get overloads, so a recorded Paths.get call is preferred over
        // File.toPath.
        registerFactories(Path.class, MethodSignature.findOne(File.class, "toPath"));

        try {
            GET_DECLARED_METHOD =
                MethodSignature.fromExecutable(Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class));
            GET_DECLARED_CONSTRUCTOR =
                MethodSignature.fromExecutable(Class.class.getDeclaredMethod("getDeclaredConstructor", Class[].class));
            GET_DECLARED_FIELD =
                MethodSignature.fromExecutable(Class.class.getDeclaredMethod("getDeclaredField", String.class));
        } catch (NoSuchMethodException ex) {
            throw new AssertionError("Unreachable", ex);
        }
    }

    private final SpringContextModel invocationRecords;
    private final ClassLoader classLoader;

    public ReflectionFactorySelector(
        final SpringContextModel invocationRecords,
        final ClassLoader classLoader) {
        this.invocationRecords = invocationRecords;
        this.classLoader = classLoader;
    }

    /**
     * Uses getMethod, so the factory must be public; a missing method throws AssertionError and
     * fails class initialisation.
     */
    private static void registerMethod(final Class<?> cls,
                                       final Class<?> owner,
                                       final String methodName,
                                       final Class<?>... parameterTypes) {
        try {
            final Method method = owner.getMethod(methodName, parameterTypes);
            registerFactories(cls, MethodSignature.fromExecutable(method));
        } catch (NoSuchMethodException ex) {
            throw new AssertionError("Method not found, this should never happen", ex);
        }
    }

    private static void registerFactories(final Class<?> cls, final MethodSignature... factories) {
        registerAll(cls, Arrays.asList(factories));
    }

    private static void registerAll(final Class<?> cls, final Collection<MethodSignature> factories) {
        assert !factories.isEmpty() : "You surely didn't intend to do this";
        // computeIfAbsent appends to any existing list, so repeated registrations for one type
        // accumulate in call order.
        factoriesByClass.computeIfAbsent(cls, k -> new ArrayList<>()).addAll(factories);
    }

    @Nullable
    @Override
    public final Node2 resolve(final Tag value,
                             final ArrangeStep use,
                             final StepGraph graph) {

        // Only constructed objects are handled; every other tag yields null.
        if (!(value instanceof ConstructorInvocation)) {
            return null;
        }

        final ConstructorInvocation invocation = (ConstructorInvocation) value;

        // Proxy instances are skipped, since neither a reflective lookup nor a registered factory
        // applies to them.
        if (invocationRecords.isProxyClass(invocation.method.className)) {
            return null;
        }

        if (invocation.method.className.startsWith("java.lang.reflect.")) {
            // For other java.lang.reflect classes, the switch yields null and control falls
            // through to the factory lookup below.
            final Call invocationStep = switch (invocation.method.className) {
                case "java.lang.reflect.Method" -> {
                    assert invocation.arguments.length == 11 : "j.l.reflect.Method.<init> has 11 parameters";
                    assert invocation.arguments[0] instanceof ClassValue
                        : String.format("Expected first argument to be of type ClassValue but got %s",
                            invocation.arguments[0].getClass().getName());
                    assert invocation.arguments[1] instanceof ObjectValue
                        : String.format("Expected second argument to be of type ImmediateValue but got %s",
                            invocation.arguments[1].getClass().getName());
                    assert invocation.arguments[2] instanceof ArrayValue
                        : String.format("Expected third argument to be of type ArrayValue but got %s",
                            invocation.arguments[2].getClass().getName());
                    final GraphEditor g = graph.edit();
                    // Arguments 0, 1 and 2 are the declaring class, method name and parameter
                    // types, matching the receiver and both parameters of getDeclaredMethod.
                    final Assignment2 clsNode = g.variableStep(invocation.arguments[0]);
                    final Assignment2 methodNameNode = g.variableStep(invocation.arguments[1]);
                    final Assignment2 typesNode = g.variableStep(invocation.arguments[2]);
                    yield g.reflectedInvocationStep(GET_DECLARED_METHOD, invocation, clsNode, methodNameNode, typesNode);
                }
                case "java.lang.reflect.Constructor" -> {
                    assert invocation.arguments.length == 8 : "j.l.reflect.Constructor.<init> has 8 parameters";
                    assert invocation.arguments[0] instanceof ClassValue
                        : String.format("Expected first argument to be of type ClassValue but got %s",
                            invocation.arguments[0].getClass().getName());
                    assert invocation.arguments[1] instanceof ArrayValue
                        : String.format("Expected second argument to be of type ArrayValue but got %s",
                            invocation.arguments[1].getClass().getName());
                    final GraphEditor g = graph.edit();
                    // The declaring class becomes the receiver and the parameter-type array the
                    // sole argument of getDeclaredConstructor.
                    final Assignment2 clsNode = g.variableStep(invocation.arguments[0]);
                    final Assignment2 typesNode = g.variableStep(invocation.arguments[1]);
                    yield g.reflectedInvocationStep(GET_DECLARED_CONSTRUCTOR, invocation, clsNode, typesNode);
                }
                case "java.lang.reflect.Field" -> {
                    assert invocation.arguments.length == 7 : "j.l.reflect.Field.<init> has 7 parameters";
                    assert invocation.arguments[0] instanceof ClassValue
                        : String.format("Expected first argument to be of type ClassValue but got %s",
                            invocation.arguments[0].getClass().getName());
                    assert invocation.arguments[1] instanceof ObjectValue
                        : String.format("Expected second argument to be of type ImmediateValue but got %s",
                            invocation.arguments[1].getClass().getName());
                    final GraphEditor g = graph.edit();
                    // The declaring class and field name map onto the receiver and argument of
                    // getDeclaredField.
                    final Assignment2 clsNode = g.variableStep(invocation.arguments[0]);
                    final Assignment2 fieldNameNode = g.variableStep(invocation.arguments[1]);
                    yield g.reflectedInvocationStep(GET_DECLARED_FIELD, invocation, clsNode, fieldNameNode);
                }
                default -> null;
            };
            if (invocationStep != null) return invocationStep;
        }

        final Class<?> cls;
        try {
            // A class the loader cannot find gives null rather than an exception.
            cls = classLoader.loadClass(invocation.method.className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        final List<MethodSignature> factories = findFactories(cls);
        if (factories == null) return null;

        // Keeps only recorded calls for the value whose method is one of the registered factories.
        final List<Invocation2> calls = invocationRecords.beansOfContext(value, false)
            .stream()
            .filter(call -> factories.contains(call.method))
            .collect(Collectors.toList());
        if (calls.isEmpty()) return null;

        final int deadline = InvocationSelector.deadlineIndex(use);

        assert !factories.isEmpty() : "Expected non-empty list of factories";
        Optional<Invocation2> call = Optional.empty();
        // Factories are tried in registration order, and within each factory the first qualifying
        // call is taken. So if Paths.get and File.toPath both have calls before the deadline, the
        // Paths.get call wins.
        for (final MethodSignature factory : factories) {
            call = calls.stream()
                .filter(c -> c.method.equals(factory))
                .filter(c -> c.getStart() < deadline)
                .findFirst();
            if (call.isPresent()) break;
        }
        // The value's own construction must also start before the deadline, or no step is
        // produced.
        if (invocation.getStart() >= deadline || !call.isPresent()) return null;
        return graph.edit().simpleInvocationStep(call.get());
    }

    @Nullable
    private static List<MethodSignature> findFactories(final Class<?> cls) {
        // An exact entry wins; otherwise the first type from getAllTypes with registered factories
        // is used, so a subclass of File resolves to the createTempFile factories.
        final List<MethodSignature> methods = factoriesByClass.get(cls);
        if (methods != null) return methods;

        for (final Class<?> other : ReflectionUtils2.getAllTypes(cls)) {
            final List<MethodSignature> found = factoriesByClass.get(other);
            if (found != null) return found;
        }
        return null;
    }
}
