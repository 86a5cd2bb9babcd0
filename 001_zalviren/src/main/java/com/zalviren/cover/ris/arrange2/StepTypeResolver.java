package com.zalviren.cover.ris.arrange2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.transform.extract.step.action.Requirement;
import com.zalviren.cover.ris.transform.extract.step.action.Rule;
import com.zalviren.cover.ris.transform.extract.step.action.Trigger;
import com.zalviren.cover.ris.transform.extract.step.init.Alternation;
import com.zalviren.cover.ris.transform.extract.step.init.Argument;
import com.zalviren.cover.ris.transform.extract.step.init.Call;
import com.zalviren.cover.ris.transform.extract.step.init.Declaration;
import com.zalviren.cover.ris.transform.extract.step.init.Invoke;
import com.zalviren.cover.ris.transform.extract.step.init.Literal;
import com.zalviren.cover.ris.transform.extract.step.init.Node2;
import com.zalviren.cover.ris.transform.extract.step.init.Reference;
import com.zalviren.tir.unification.Constraint;
import com.zalviren.tir.unification.TypeTerms;
import com.zalviren.tir.types.unification.TypeVariableImpl;
import com.zalviren.tir.types.unification.terms.ArrayTypeTerm;
import com.zalviren.tir.types.unification.terms.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class StepTypeResolver {

    private static final Logger LOG = LogSupport.getLogger(StepTypeResolver.class);

    /**
     * One type variable per step node, so every constraint that mentions the same node refers to
     * the same unknown. Insertion order keeps variables in the order their steps were first seen.
     */
    final Map<Node2, TypeVariable> typeVariables = new LinkedHashMap<>();

    private final ClassLoader classLoader;

    public StepTypeResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Maps one step to the type constraints it implies. A step kind not listed here yields no
     * constraints, and a null step throws a NullPointerException.
     */
    final List<Constraint> actionStepTypes(Node2 invoke) {
        if (invoke instanceof Declaration) {
            return constructorStepTypes((Declaration) invoke);
        } else if (invoke instanceof Alternation) {
            return arrayPutStepTypes((Alternation) invoke);
        } else if (invoke instanceof Argument) {
            return classLiteralStepTypes((Argument) invoke);
        } else if (invoke instanceof Literal) {
            return literalStepTypes((Literal) invoke);
        } else if (invoke instanceof Call) {
            return methodStepTypes((Call) invoke);
        } else if (invoke instanceof Rule) {
            return ruleStepTypes((Rule) invoke);
        } else if (invoke instanceof Reference) {
            return objectStepTypes((Reference) invoke);
        } else if (invoke instanceof Invoke) {
            return classStepTypes((Invoke) invoke);
        }
        // a null step is rejected here
        invoke.getClass();
        return Collections.emptyList();
    }

    private Constraint.Builder typeVariableFor(Node2 invoke) {
        // computeIfAbsent reuses the existing variable, which is what links constraints produced
        // for different steps that share a node.
        TypeVariable variable = typeVariables.computeIfAbsent(invoke, k -> new TypeVariableImpl<>());
        return Constraint.of(variable);
    }

    /**
     * Only records the failure when assertions are enabled, and then accepts only these three
     * exception kinds. Callers carry on with whatever constraints they have already built.
     */
    private static void reportFailure(Node2 generator, Exception exception) {
        assert exception instanceof TypeException ||
                exception instanceof ReflectiveOperationException ||
                exception instanceof ReflectionException :
               "report only handles UnsupportedTypeException, "
                        + "ReflectiveOperationException and "
                        + "ReflectionOperationException, "
                        + "got " + exception.getClass();
    }

    /**
     * The constraint is placed on the variable of cgen.step, not on cgen itself. An unloadable
     * class yields an empty list.
     */
    private List<Constraint> classStepTypes(Invoke cgen) {
        try {
            Class<?> type = loadClass(cgen.classRef.getClassName());
            return Collections.singletonList(typeVariableFor(cgen.step).equalTo(type));
        } catch (ClassNotFoundException | TypeException e) {
            reportFailure(cgen, e);
            return Collections.emptyList();
        }
    }

    private List<Constraint> objectStepTypes(Reference ogen) {
        try {
            return Collections.singletonList(typeVariableFor(ogen).equalTo(loadClass(ogen.owner.className)));
        } catch (TypeException | ClassNotFoundException e) {
            reportFailure(ogen, e);
            return Collections.emptyList();
        }
    }

    private List<Constraint> literalStepTypes(Literal lgen) {
        // A null literal adds no constraint and leaves its variable unconstrained.
        if (lgen.value == null) {
            return Collections.emptyList();
        }
        Class<?> type = ReflectionUtils2.toPrimitiveClass(lgen.value.getClass());
        assert type.isPrimitive() || type == String.class :
                String.format("Expected %s is primitive or String", type);
        return Collections.singletonList(
                typeVariableFor(lgen).equalTo(TypeDescriptor2.of(type)));
    }

    /**
     * The step is typed as Class parameterised by the loaded class, for example Class<Foo> for a
     * literal naming Foo.
     */
    private List<Constraint> classLiteralStepTypes(Argument cgen) {
        try {
            Class<?> clazzValue = loadClass(cgen.type.className);
            ClassTypeTerm clazzType = new ClassTypeTerm(loadClass(Class.class.getName()),
                    TypeDescriptor2.of(clazzValue));
            return Collections.singletonList(typeVariableFor(cgen).equalTo(clazzType));
        } catch (ClassNotFoundException e) {
            reportFailure(cgen, e);
            return Collections.emptyList();
        }
    }

    /**
     * Every argument is made equal to one shared element variable, and the step to an array of
     * that variable. Arguments of String and String give String[]; arguments of differing types
     * cannot all be satisfied.
     */
    private List<Constraint> constructorStepTypes(Declaration cgen) {
        TypeVariableImpl allParameters = new TypeVariableImpl<>();
        ArrayTypeTerm allParametersType = new ArrayTypeTerm(new VariableTypeTerm(allParameters));
        Constraint constraint = typeVariableFor(cgen).equalTo(allParametersType);
        return Stream.concat(
                        Stream.of(constraint),
                        Arrays.stream(cgen.arguments)
                                .map(argument -> typeVariableFor(argument).equalTo(allParameters)))
                .collect(Collectors.toList());
    }

    /**
     * The array step must be an array of a fresh element type, the index must be int, and this
     * step must be a supertype of that element type.
     */
    private List<Constraint> arrayPutStepTypes(Alternation agen) {
        VariableTypeTerm alternative = new VariableTypeTerm(new TypeVariableImpl<>());
        try {
            ArrayTypeTerm arrayType = new ArrayTypeTerm(alternative);
            Constraint insertConstraint =
                    typeVariableFor(agen.array)
                            .equalTo(arrayType);
            Constraint indexConstraint = typeVariableFor(agen.index).equalTo(int.class);
            Constraint superConstraint = typeVariableFor(agen)
                    .supertypeOf(alternative);
            return Arrays.asList(
                    insertConstraint,
                    indexConstraint,
                    superConstraint);
        } catch (TypeException e) {
            // None of these constructions is expected to throw, so a TypeException here is treated
            // as impossible.
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Resolving the signature is not guarded, so a failure there propagates to the caller. A
     * failure on the return type or on one parameter drops only that constraint.
     */
    private List<Constraint> methodStepTypes(Call mgen) {
        List<Constraint> constraints = new ArrayList<>();
        MethodSignature signature = mgen.signature;
        Executable executable = signature.resolve(classLoader);
        Class<?> owner = executable.getDeclaringClass();
        TypeVariable[] typeParameters = owner.getTypeParameters();
        // return type
        try {
            TypeDescriptor2 returnTypeDescriptor = TypeDescriptor2.of(executable);
            // The step's value can hold whatever the method returns, so its variable is a
            // supertype of the return type.
            constraints.add(typeVariableFor(mgen).supertypeOf(returnTypeDescriptor));
        } catch (TypeException e) {
            reportFailure(mgen, e);
        }
        // self argument
        if (mgen.receiver != null) {
            // the declaring class's type parameters become the type arguments of the receiver type
            TypeDescriptor2[] param =
                    Arrays.stream(typeParameters)
                            .map(VariableTypeTerm::new)
                            .toArray(TypeDescriptor2[]::new);
            // Because the type parameters are left as variables, a call on a List<String> receiver
            // can unify E with String. For example, List's E becomes List<E>.
            ClassTypeTerm objectType = new ClassTypeTerm(executable.getDeclaringClass(), param);
            constraints.add(typeVariableFor(mgen.receiver).subtypeOf(objectType));
        }
        // method parameters
        AnnotatedType[] annotatedParameterTypes = executable.getAnnotatedParameterTypes();
        // This assumes mgen.arguments has at least as many entries as the executable has
        // parameters; fewer would throw an index exception.
        for (int i = 0; i < executable.getParameterCount(); i++) {
            try {
                Pair pair = TypeTerms.fromJavaType(annotatedParameterTypes[i].getType());
                // Adds the side constraints produced while translating the parameter type before
                // constraining the argument against that parameter type.
                constraints.addAll((Collection<Constraint>) pair.first);
                constraints.add(typeVariableFor(mgen.arguments[i])
                        .subtypeOf((TypeDescriptor2) pair.second));
            } catch (TypeException e) {
                reportFailure(mgen.arguments[i], e);
            }
        }
        return constraints;
    }

    private List<Constraint> ruleStepTypes(Rule rule) {
        // A null rule name throws before any constraint is built.
        String name = Objects.requireNonNull(rule.name);
        List<Constraint> constraints = new ArrayList<>();
        for (Requirement condition : rule.requirements()) {
            Node2 generator = condition.step();
            if (generator != null) {
                try {
                    Type ruleType;
                    // A Trigger requirement's step holds a thrown value, so it is typed as
                    // Exception. Other requirements take the return type of their source method.
                    if (condition instanceof Trigger) {
                        ruleType = loadClass(Exception.class.getName());
                    } else {
                        ruleType = condition.source.signature.resolve(classLoader)
                                .getAnnotatedReturnType().getType();
                    }
                    constraints.add(typeVariableFor(generator)
                            .equalTo(ruleType));
                } catch (TypeException | ReflectiveOperationException | ReflectionException e) {
                    reportFailure(generator, e);
                }
            }
        }
        if (rule.name != null) {
            try {
                constraints.add(typeVariableFor(rule).equalTo(loadClass(name)));
            } catch (TypeException | ReflectiveOperationException | ReflectionException e) {
                reportFailure(rule, e);
            }
        }
        return constraints;
    }

    /**
     * Classes are always resolved through the loader given at construction, not the loader of this
     * class.
     */
    private Class<?> loadClass(String className) throws ClassNotFoundException {
        return ReflectionUtils2.loadClassByName(className, classLoader);
    }
}
