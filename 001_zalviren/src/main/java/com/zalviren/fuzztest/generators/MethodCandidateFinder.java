/*
 * Builds a ranked list of ways to create a value of a requested type, for code in a given package.
 * A type whose class name is in a fixed table gets that table's signatures. Any other type
 * combines the index's factory methods with the class's declared constructors, keeps those
 * accessible from the package, and appends them in a fixed tier order. toRankedList then turns
 * position into rank, so earlier entries rank higher. A type without a raw class yields an empty
 * list.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableMap;
import static java.util.stream.Collectors.toList;

/**
 * Finds the methods and constructors that can create a value of a type, ranked by preference.
 */
public class MethodCandidateFinder implements CandidateFinder {

    private static final Logger logger = LogSupport.getLogger(MethodCandidateFinder.class);

    /**
     * Supplies factory-method handles, accessibility checks and per-constructor testability
     * messages.
     */
    private final ClassInfoIndex resolver;
    /**
     * Loads the index's factory-method handles as executables; constructors are read from the
     * requested Class itself.
     */
    private final ClassLoader classLoader;

    /**
     * Fixed factory methods and constructors for specific types.
     */
    private static final Map<String, List<MethodSignature>> knownFactories =
            unmodifiableMap(new LinkedHashMap<String, List<MethodSignature>>() {
                {
                    // No candidates for java.lang.Object
                    put("java.lang.Object", Collections.emptyList());
                    // Lookup uses the raw class's Class.getName(). A hit skips the index,
                    // reflection and accessibility filtering, and its signatures are ranked in the
                    // listed order, so the first entry gets rank 0.
                    put("java.io.ByteArrayInputStream",
                            asList(MethodSignature.of("java.io.ByteArrayInputStream", "<init>", "([B)V")));
                    put("java.util.Date",
                            asList(MethodSignature.of("java.util.Date", "<init>", "(J)V")));
                    put("java.rmi.server.UID", asList(
                            MethodSignature.of("java.rmi.server.UID", "<init>", "(S)V"),
                            MethodSignature.of("java.rmi.server.UID", "<init>", "(IJS)V")
                    ));
                    put("java.util.GregorianCalendar", asList(
                            MethodSignature.of("java.util.GregorianCalendar", "<init>", "(III)V"),
                            MethodSignature.of("java.util.GregorianCalendar", "<init>", "(IIIII)V"),
                            MethodSignature.of("java.util.GregorianCalendar", "<init>", "(IIIIII)V")
                    ));
                    put("java.util.SplittableRandom", asList(
                            MethodSignature.of("java.util.SplittableRandom", "<init>", "(J)V")
                    ));
                    put("java.math.BigDecimal", asList(
                            MethodSignature.of("java.math.BigDecimal", "valueOf", "(J)Ljava/math/BigDecimal;")
                    ));
                    put("java.math.BigInteger", asList(
                            MethodSignature.of("java.math.BigInteger" , "valueOf", "(J)Ljava/math/BigInteger;")
                    ));
                    put("java.util.function.Predicate", asList(
                            MethodSignature.of("com.google.common.base.Predicates", "alwaysTrue",
                                    "()Ljava/util/function/Predicate;"),
                            MethodSignature.of("com.google.common.base.Predicates", "alwaysFalse",
                                    "()Ljava/util/function/Predicate;")
                    ));
                }
            });

    public MethodCandidateFinder(ClassInfoIndex resolver, ClassLoader classLoader) {
        this.resolver = resolver;
        this.classLoader = classLoader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List<RankedMethod> find(TypeDescriptor2 type, String packageName) {

        return type.getOptionalRawClass()
                .map(clz -> {
                    List<MethodSignature> knownList = knownFactories.get(clz.getName());
                    if (knownList != null) {
                        return toRankedList(knownList);
                    }

                    // Handles whose class is not instrumentable are dropped before loading. Each
                    // remaining handle is loaded through classLoader and expanded by
                    // AccessibleClassFilter.streamOf into the executables kept.
                    List<Executable> declaredMethods = resolver.factoryMethodsOf(clz.getName())
                            .stream()
                            .filter(h -> ReflectionUtils.isInstrumentable(h.className))
                            .flatMap(h -> AccessibleClassFilter.streamOf(ParameterBinder.loadExecutable(h, classLoader)))
                            .collect(toList());

                    // If the constructors cannot be read, getConstructors yields none, so the
                    // lookup continues with factory methods only.
                    List<Executable> declaredConstructors = getConstructors(clz)
                            .stream()
                            .collect(toList());


                    // Every later tier draws only from these two filtered lists.
                    List<Executable> filteredMethods = filterAccessible(declaredMethods, packageName);
                    List<Executable> filteredConstructors = filterAccessible(declaredConstructors, packageName);
                    // Used as a second declaring-package prefix when it differs from packageName.
                    String topLevelPackageName = ClassNames.getPackageName(clz);

                    // Tiers are appended in this order. First come zero-parameter methods under
                    // packageName, then those under the class's package, then non-trivial
                    // zero-parameter constructors. Next come methods with simple parameters (same
                    // two packages), then constructors with simple parameters, then trivial
                    // zero-parameter constructors. Last come the remaining methods under
                    // packageName and then the remaining constructors. A constructor with no
                    // testability message defaults to ShouldBeTestedMessage, so it counts as
                    // non-trivial.
                    List<Executable> sortedExecutables = new ArrayList<>();
                    sortedExecutables.addAll(filteredMethods.stream()
                            .filter(MethodCandidateFinder::hasNoParameters)
                            .filter(executable -> isDeclaredIn(executable, packageName))
                            .collect(toList()));

                    // Runs only when the packages differ. It skips entries already added, so a
                    // method matching both prefixes appears once.
                    if (!packageName.equals(topLevelPackageName)) {
                        sortedExecutables.addAll(filteredMethods.stream()
                                .filter(MethodCandidateFinder::hasNoParameters)
                                .filter(executable -> isDeclaredIn(executable, topLevelPackageName))
                                .filter(executable -> !sortedExecutables.contains(executable))
                                .collect(toList()));
                    }
                    // Parameterless constructors that are not trivial.
                    sortedExecutables.addAll(filteredConstructors.stream()
                            .filter(MethodCandidateFinder::hasNoParameters)
                            .filter(executable -> !(resolver.testabilityMessage(MethodSignature.fromExecutable(executable))
                                    .orElse(new ShouldBeTestedMessage())
                                    instanceof TrivialConstructorMessage))
                            .collect(toList()));

                    // Non-self-constructors sort before self-constructors, because false orders
                    // before true, and then fewer parameters come first. For example, constructors
                    // (int, int), (long) and a copy constructor sort as (long), (int, int), copy.
                    // Tiers without sorted() keep the filtered lists' order.
                    final Comparator<Executable> comparator = Comparator
                            .comparing(MethodCandidateFinder::isSelfConstructor)
                            .thenComparing(Executable::getParameterCount);
                    sortedExecutables.addAll(filteredMethods.stream()
                            .filter(MethodCandidateFinder::hasSimpleParameters)
                            .filter(executable -> isDeclaredIn(executable, packageName))
                            .sorted(comparator)
                            .collect(toList()));

                    if (!packageName.equals(topLevelPackageName)) {
                        sortedExecutables.addAll(filteredMethods.stream()
                                .filter(MethodCandidateFinder::hasSimpleParameters)
                                .filter(executable -> isDeclaredIn(executable, topLevelPackageName))
                                .filter(executable -> !sortedExecutables.contains(executable))
                                .sorted(comparator)
                                .collect(toList()));
                    }
                    // No package filter is needed here, since every constructor belongs to the
                    // requested class.
                    sortedExecutables.addAll(filteredConstructors.stream()
                            .filter(MethodCandidateFinder::hasSimpleParameters)
                            .sorted(comparator)
                            .collect(toList()));

                    // Trivial parameterless constructors come after the others.
                    sortedExecutables.addAll(filteredConstructors.stream()
                            .filter(MethodCandidateFinder::hasNoParameters)
                            .filter(executable -> resolver.testabilityMessage(MethodSignature.fromExecutable(executable))
                                    .orElse(new ShouldBeTestedMessage())
                                    instanceof TrivialConstructorMessage)
                            .sorted(comparator)
                            .collect(toList()));

                    // Methods declared outside both packageName and the class's package prefix
                    // never reach the result.
                    sortedExecutables.addAll(filteredMethods.stream()
                            .filter(executable -> isDeclaredIn(executable, packageName))
                            .filter(executable -> !sortedExecutables.contains(executable))
                            .sorted(comparator)
                            .collect(toList()));

                    // What remains are constructors with array or other non-simple parameters.
                    sortedExecutables.addAll(filteredConstructors.stream()
                            .filter(executable -> !sortedExecutables.contains(executable))
                            .sorted(comparator)
                            .collect(toList()));

                    final List<MethodSignature> sortedMethodHandles = sortedExecutables.stream()
                            .map(MethodSignature::fromExecutable)
                            .collect(toList());

                    return toRankedList(sortedMethodHandles);
                }).orElse(Collections.emptyList());
    }

    /**
     * The constructors declared in the class, or an empty list if they cannot be read.
     */
    private static List<Constructor> getConstructors(Class<?> type) {
        // ThreadDeath and VirtualMachineError, such as OutOfMemoryError, propagate. Any other
        // Throwable leads to an empty list.
        try {
            return ReflectionUtils.getDeclaredConstructorsSorted(type);
        } catch (ThreadDeath | VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            // ignore any other failure
            return Collections.emptyList();
        }
    }

    /**
     * Ranks start at 0 and fall by one per entry, so three signatures get 0, -1 and -2. None of
     * them carries a field name.
     */
    private static List<RankedMethod> toRankedList(List<MethodSignature> sortedMethodHandles) {

        final List<RankedMethod> candidates = new ArrayList<>();
        int rank = 0;
        for (MethodSignature handle: sortedMethodHandles) {
            candidates.add(new RankedMethod(handle, Optional.empty(), rank--));
        }
        return candidates;
    }

    /**
     * Keeps an executable only if every parameter type name passes isInstrumentable and the index
     * reports it accessible from sutPackageName. A parameterless executable passes the first
     * check, because allMatch on an empty stream is true.
     */
    private List<Executable> filterAccessible(List<Executable> executables, String sutPackageName) {
        return executables.stream()
                .filter(m -> (m.getParameterTypes() == null
                        || Stream.of(m.getParameterTypes())
                        .allMatch(param -> ReflectionUtils.isInstrumentable(param.getName())))
                        && resolver.isAccessibleMethod(m, sutPackageName))
                .collect(toList());
    }

    private static boolean hasNoParameters(Executable executable) {
        return executable.getParameterCount() == 0;
    }

    /**
     * Requires at least one parameter, none of them arrays, with each erased type accepted by
     * TypeTerms.isConstantType. Parameterless executables are false here, which keeps these tiers
     * disjoint from the zero-parameter ones.
     */
    private static boolean hasSimpleParameters(Executable executable) {
        return executable.getParameterCount() > 0
                && executable.getParameterTypes() != null
                && Stream.of(executable.getParameterTypes())
                .allMatch(param -> !param.isArray()
                        && TypeTerms.isConstantType(TypeTerms.eraseClassType(param)));
    }

    /**
     * A plain prefix test on the declaring class's fully qualified name, so any package whose name
     * begins with packageName also matches.
     */
    private static boolean isDeclaredIn(Executable executable, String packageName) {
        return executable.getDeclaringClass().getName().startsWith(packageName);
    }

    /**
     * Whether the executable is a constructor whose single parameter accepts the constructed type.
     */
    public static boolean isSelfConstructor(Executable method) {
        // For a constructor, getAnnotatedReturnType gives the declaring class, so this checks
        // whether that class fits the single parameter. Methods always yield false.
        return method instanceof Constructor
                && method.getParameterCount() == 1
                // and is a self constructor,
                && method.getParameterTypes()[0]
                .isAssignableFrom((Class<?>) method.getAnnotatedReturnType().getType());
    }

}
