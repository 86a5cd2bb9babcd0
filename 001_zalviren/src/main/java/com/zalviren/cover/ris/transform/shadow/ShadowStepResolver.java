/*
 * Assigns static type bounds to the nodes of a step graph, dispatching on the node kind in
 * resolveType. A declaration with operands takes the common supertype of their types. One without
 * operands is typed from how the graph uses it: the parameter type of a call it is passed to, the
 * return type of a rule action whose result it is, the type of the field an invoke stores it into,
 * or the type of a declaration that consumes it. The first concrete raw class found wins. The
 * resolving set is shared by the nested calls and stops mutually referring declarations from
 * recursing without end.
 */
package com.zalviren.cover.ris.transform.shadow;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Argument;
import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.extract.step.nodes.Variable;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ShadowStepResolver implements StepResolver {
    private static final Logger logger = LogSupport.getLogger(ShadowStepResolver.class);

    private final ClassLoader classLoader;
    private final ClassLoaderProvider typeFactory;
    private final ClassLoaderProvider executableFactory;
    private final ClassInfoIndex classInfoIndex;
    private final String packageName;
    /**
     * Declarations whose usage scan is in progress. Entries are removed in a finally block, so the
     * set is empty again between top-level calls, even after an exception.
     */
    private final Set<Declaration> resolving = new HashSet<>();

    public ShadowStepResolver(
            final ClassLoader classLoader,
            final ClassInfoIndex classInfoIndex,
            final ClassLoaderProvider typeFactory,
            final ClassLoaderProvider executableFactory,
            final String packageName) {
        this.classLoader = classLoader;
        this.typeFactory = typeFactory;
        this.executableFactory = executableFactory;
        this.classInfoIndex = classInfoIndex;
        this.packageName = packageName;
    }

    @Override
    public final Environment resolveExecutable(final Call call) {
        // The method reference is reflected through classLoader; the assertion checks that its
        // declaring class is the one the call names.
        final Executable target = call.method.resolve(this.classLoader);
        final Class<?> owner = target.getDeclaringClass();
        assert owner.getName().equals(call.method.className)
                : String.format("Expected %s equals %s", owner.getName(), call.method.className);
        // The reflected target is looked up again with the class index and packageName, so the
        // returned environment can belong to a different declaring class than call.target names.
        // When the index accepts neither the target nor a method it overrides, the target is kept.
        final Executable resolved = Objects.requireNonNullElse(
                ReflectionUtils.findExecutable(this.classInfoIndex, target, this.packageName), target);
        // No method type arguments are supplied, so method type variables stay unbound in this
        // environment.
        return Environment.create(Bound.of(resolved.getDeclaringClass()), resolved, new Bound[0]);
    }

    /**
     * Candidates keep step order and drop duplicates. UNBOUNDED entries are skipped and the rest
     * are reduced to raw classes, so generic arguments are lost: [UNBOUNDED, List<String>, Object]
     * gives List. If no concrete candidate is found, the result is UNBOUNDED.
     */
    private Bound resolveStepsType(final Declaration declaration) {
        final StepGraph graph = declaration.container;
        final Set<Bound> candidates = new LinkedHashSet<>();
        // A declaration used inside another one is met again through that one's operands; the
        // inner visit answers UNBOUNDED instead of recursing without end.
        if (!resolving.add(declaration)) {
            return Bound.UNBOUNDED;
        }
        try {
            for (final Node2 step: graph.getSteps()) {
                collectSteps(declaration, step, candidates);
            }
        } finally {
            resolving.remove(declaration);
        }
        final List<Bound> concrete = candidates.stream()
                .filter(bound -> bound != Bound.UNBOUNDED)
                .map(bound -> Bound.of(bound.getRawClass()))
                .collect(Collectors.toList());
        final Bound result = concrete.isEmpty() ? Bound.UNBOUNDED : concrete.get(0);
        // Diagnostic details; computed but not reported.
        final Object[] details = {
                declaration.getName(),
                candidates.size(),
                candidates.stream().map(Bound::toString).collect(Collectors.joining("', '", "'", "'")),
                Bound.of(result)};
        return result;
    }

    private void collectSteps(final Declaration declaration, final Node2 step, final Set<Bound> candidates) {
        if (step instanceof Declaration) {
            if (Arrays.stream(step.operands).noneMatch(operand -> (operand == declaration))) {
                return;
            }
            candidates.add(resolveCallResult((Declaration)step));
        } else if (step instanceof Call) {
            // Each operand position where the declaration appears is read as the same position in
            // the resolved executable's parameter list. A declaration passed as the second operand
            // of a call to put(String, Integer) therefore adds Integer.
            for (int index = 0; index < step.operands.length; index++) {
                final Node2 operand = step.operands[index];
                if (operand == declaration) {
                    final Environment environment = this.resolveExecutable((Call)step);
                    candidates.add(ArgumentFlags.fromTypeToken(environment).getParameterTypes()[index].toRuntimeType());
                }
            }
        } else if (step instanceof Rule) {
            // The rule's own type comes from resolveType, which gives its bean class. Each action
            // whose result is the declaration adds the return type of its stub method, looked up
            // on that type.
            final Rule rule = (Rule)step;
            final Bound bound = resolveType(rule);
            for (final Requirement requirement: rule.getActions()) {
                if (requirement.getResult() != declaration) {
                    continue;
                }
                final NameAndDescriptor member = requirement.methodStub.method.toNameAndDescriptor();
                candidates.add(ArgumentFlags.fromTypeToken(this.typeFactory.resolveMethod(
                        bound, member.name, member.descriptor, List.of())).getReturnType().toRuntimeType());
            }
        } else if (step instanceof Invoke) {
            final Invoke invoke = (Invoke)step;
            if (invoke.value != declaration) {
                return;
            }
            // The target's type is resolved first, and the declaration then gets the type of the
            // field the event names on it.
            final Bound bound = this.resolveType(invoke.target);
            candidates.add(bound.fieldNamed(invoke.event.field.getFieldName()));
        } else {
            // These other kinds never supply a type for a declaration.
            assert step instanceof Argument
                    || step instanceof Variable
                    || step instanceof Literal
                    || step instanceof Reference
                    || step instanceof Assignment2
                    || step instanceof Alternation
                    : new StringBuilder().append("Unhandled step of type ").append(step.getClass()).toString();
        }
    }

    /**
     * With operands, the declaration is typed bottom-up from them. With none, it is typed from its
     * uses, which may call back into resolveType and this method for other declarations.
     */
    private Bound resolveCallResult(final Declaration stepDecl) {
        if (stepDecl.operands.length == 0) {
            return resolveStepsType(stepDecl);
        } else {
            final List<Bound> types = Arrays.stream(stepDecl.operands)
                    .map(this::resolveType)
                    .collect(Collectors.toList());
            return TypeHelper.commonSuperType(types);
        }
    }

    @Override
    public Bound resolveType(Node2 step) {
        if (step instanceof Declaration) {
            return Bound.of(resolveCallResult((Declaration)step));
        } else if (step instanceof Alternation) {
            // An alternation yields the element type of its first alternative's array class; a
            // String[] alternative gives String.
            return Bound.of(resolveType(((Alternation)step).first)
                    .getRawClass().getComponentType());
        } else if (step instanceof Argument) {
            // Argument nodes are typed as java.lang.Class.
            return executableFactory.forName("java/lang/Class");
        } else if (step instanceof Literal) {
            final Object value = ((Literal)step).value;
            if (value == null) {
                return executableFactory.forName(Object.class.getName());
            }
            // Wrapper classes map to their primitive, so the literal 5 (an Integer) is typed int.
            // The assertion allows only primitives and String.
            final Class<?> clazz = ReflectionUtils2.toPrimitiveClass(value.getClass());
            assert (clazz.isPrimitive() || clazz == String.class) : String.format("Expected %s is primitive or String", clazz);
            return executableFactory.forName(clazz.getName());
        } else if (step instanceof Call) {
            return ArgumentFlags.fromTypeToken(resolveExecutable((Call)step))
                    .getReturnType().toRuntimeType();
        } else if (step instanceof Rule) {
            // A rule without a bean class fails here with a NullPointerException.
            return executableFactory.forName(Objects.requireNonNull(((Rule)step).beanClass));
        } else if (step instanceof Reference) {
            return executableFactory.forName(((Reference)step).attribute.typeName);
        } else {
            // These kinds, and any node not matched above, get UNBOUNDED.
            assert (step instanceof Variable
                    || step instanceof Invoke
                    || step instanceof Assignment2) : String.format("Expected %s is in GetStaticFieldInitStep, PutFieldInitStep, UndefinedInitStep", step);
        }

        return Bound.UNBOUNDED;
    }
}
