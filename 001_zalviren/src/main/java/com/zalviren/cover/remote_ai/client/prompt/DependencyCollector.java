/*
 * Finds the methods a class depends on, as signatures for prompt stubs. getDependencies gathers
 * the methods of the class and of each enclosing class. collectDependencies then follows the
 * object types those methods mention. Each non-JDK type found contributes its factory methods, its
 * constructors and its synthetic methods. A type that adds no new factory method or constructor is
 * replaced by the first assignable class the index finds. Results are kept in insertion-ordered
 * sets, and the walk ends when no queued type name remains.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.engine.TypeInfo;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class DependencyCollector {
    private final ClassInfoIndex lookup;
    private final ClassName className;

    public DependencyCollector(ClassInfoIndex lookup, ClassName className) {
        this.lookup = lookup;
        this.className = className;
    }

    public Set<MethodSignature> getDependencies() {
        Set<MethodSignature> methodSignatures;
        {
            // The walk climbs enclosing classes until null. For Outer$Inner it takes the methods
            // of Outer$Inner, then of Outer. Each signature is rewritten to carry the class it was
            // looked up under.
            ClassName current = className;
            Set<MethodSignature> classSignatures = new LinkedHashSet<MethodSignature>();
            do {
                String name = current.toString();
                classSignatures.addAll(lookup.methodsOf(name).stream()
                        .map(n -> n.withClassName(name))
                        .collect(CollectorUtils.toSet()));
                current = current.getEnclosingClassName();
            } while(current != null);
            methodSignatures = classSignatures;
        }
        // The package of the starting class is the one passed to findAssignable for fallback
        // lookups.
        return collectDependencies(methodSignatures, lookup, className.getPackageName());
    }

    /**
     * Returns an ordered set of the signatures that the given signatures depend upon,
     * found by following the types they refer to.
     */
    private static Set<MethodSignature> collectDependencies(
            Set<MethodSignature> classSignatures,
            ClassInfoIndex lookup,
            String packageName) {

        // dependencies is the result. resolvedDependencies records every name ever expanded, so a
        // type reached again is never expanded twice, which ends cycles. unresolvedDependencies
        // holds names waiting to be expanded.
        Set<MethodSignature> dependencies = new LinkedHashSet<>();
        Set<String> resolvedDependencies = new LinkedHashSet<>();
        Set<String> unresolvedDependencies = new LinkedHashSet<>();
        while (!classSignatures.isEmpty() || !unresolvedDependencies.isEmpty()) {
            // Each signature yields its owner, its argument types and its return type. For
            // example, Foo.bar with descriptor (LBaz;[LQux;)V yields Foo, Baz, Qux[] and void. The
            // later steps reduce this to Foo, Baz and Qux, unless they are JDK classes.
            unresolvedDependencies.addAll(
                // collect the owner, argument and return types of each signature
                classSignatures.stream()
                    .map(s -> Pair.of(
                            new Method(s.getMethodName(), s.getDescriptor()),
                            Type.getObjectType(s.getClassName())))
                    .flatMap(p -> Stream.concat(
                            Stream.of(p.getFirst().getArgumentTypes()),
                            Stream.of(p.getSecond(), p.getFirst().getReturnType())))
                    // for arrays, use the element type
                    .map(s -> {
                        // ASM's getElementType returns the innermost type, so int[][] becomes int,
                        // which the object-type filter then drops.
                        if (s.getSort() == Type.ARRAY) {
                            return s.getElementType();
                        }
                        return s;
                    })
                    // we are only interested in object types (e.g., classes and interfaces)
                    .filter(s -> s.getSort() == Type.OBJECT)
                    .distinct()
                    .map(Type::getClassName)
                    // skip JDK classes
                    .filter(c -> !ReflectionUtils.isJdkClass(c))
                    .collect(CollectorUtils.toSet()));
            // Signatures found for dependencies go into dependencies, not back into this set. So
            // only the starting signatures are scanned for types, and later passes only work
            // through queued names.
            classSignatures.clear();
            // collect the signatures of every dependency not resolved yet
            for (String dependency : new LinkedHashSet<>(unresolvedDependencies)) {
                // add returns false for names already expanded; such names are only removed from
                // the queue.
                if (resolvedDependencies.add(dependency)) {
                    boolean expand = false;
                    // expand is true only if factory methods or constructors added a signature not
                    // already present.
                    expand |= dependencies.addAll(lookup.factoryMethodsOf(dependency));
                    expand |= dependencies.addAll(lookup.methodsOf(dependency).stream()
                            .filter(NameAndDescriptor::isConstructor)
                            .map(n -> n.withClassName(dependency))
                            .collect(CollectorUtils.toSet()));

                    if (!expand) {
                        // nothing new found: queue the first class the index returns for this dependency
                        Optional<TypeInfo> classInfo = lookup.findAssignable(dependency, packageName).stream().findFirst();
                        if (classInfo.isPresent() && !ReflectionUtils.isJdkClass(classInfo.get().name)) {
                            unresolvedDependencies.add(classInfo.get().name);
                        }
                    }

                    // Synthetic methods (lambda bodies) are added whether or not expand is set, and
                    // they never influence the fallback above.
                    dependencies.addAll(lookup.syntheticMethodsOf(dependency).stream()
                            .map(n -> n.withClassName(dependency))
                            .collect(CollectorUtils.toSet()));
                }
                // Each handled name leaves the queue here. Because expanded names are never
                // expanded again, the queue eventually empties and the while loop ends.
                unresolvedDependencies.remove(dependency);
            }
            dependencies.addAll(classSignatures);
        }
        return dependencies;
    }
}
