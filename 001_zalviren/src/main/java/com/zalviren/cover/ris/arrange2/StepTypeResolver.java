/*
 * Produces unification constraints that tie each step node to a type term, for a solver to work
 * out the nodes' types. actionStepTypes dispatches on node kind and builds constraints from loaded
 * classes, literal values, reflected method signatures or stub return types. Every node named in a
 * constraint gets one inference variable, kept in typeVariables, so constraints built in separate
 * calls about the same node share that variable and link together. Classes are loaded by name
 * through the given class loader; lookup and type failures are logged and the affected constraint
 * is left out.
 */
package com.zalviren.cover.ris.arrange2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Argument;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.stubbing.actions.Trigger;
import com.zalviren.tir.unification.Constraint;
import com.zalviren.tir.types.unification.InferenceVariable;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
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
     * One variable per node, created on first use and reused afterwards; iteration order follows
     * the order nodes were first referenced. Package-private, so code in this package can read the
     * mapping.
     */
    final Map<Node2, TypeVariable> typeVariables = new LinkedHashMap<>();

    private final ClassLoader classLoader;

    public StepTypeResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Returns the constraints for one node only; operands are referred to by their variables but
     * not visited, so the caller must pass each node it wants constrained. Rule is tested before
     * Reference, so a node matching both is treated as a rule.
     */
    final List<Constraint> actionStepTypes(Node2 step) {
        if (step instanceof Declaration) {
            return constructorStepTypes((Declaration) step);
        } else if (step instanceof Alternation) {
            return arrayPutStepTypes((Alternation) step);
        } else if (step instanceof Argument) {
            return classLiteralStepTypes((Argument) step);
        } else if (step instanceof Literal) {
            return literalStepTypes((Literal) step);
        } else if (step instanceof Call) {
            return methodStepTypes((Call) step);
        } else if (step instanceof Rule) {
            return ruleStepTypes((Rule) step);
        } else if (step instanceof Reference) {
            return objectStepTypes((Reference) step);
        } else if (step instanceof Invoke) {
            return classStepTypes((Invoke) step);
        }
        // a null step is rejected here
        step.getClass();
        return Collections.emptyList();
    }

    private Constraint.Builder typeVariableFor(Node2 step) {
        return Constraint.forTerm(termOf(step));
    }

    private VariableTypeTerm termOf(Node2 step) {
        // computeIfAbsent keeps one variable per node, whichever method asks for it first.
        return new VariableTypeTerm(typeVariables.computeIfAbsent(step, k -> new InferenceVariable<>()));
    }

    /**
     * Logs the failure; when assertions are enabled, accepts only these three exception kinds.
     * Callers carry on with whatever constraints they have already built.
     */
    private static void reportFailure(Node2 generator, Exception exception) {
        LOG.warn("Could not determine type constraints for step {}", generator, exception);
        assert exception instanceof TypeException ||
                exception instanceof ReflectiveOperationException ||
                exception instanceof ReflectionException :
               "report only handles UnsupportedTypeException, "
                        + "ReflectiveOperationException and "
                        + "ReflectionOperationException, "
                        + "got " + exception.getClass();
    }

    /**
     * The constraint is placed on the Invoke's target, not on the Invoke itself: the target equals
     * the class named by the event's field owner.
     */
    private List<Constraint> classStepTypes(Invoke cgen) {
        try {
            Class<?> type = loadClass(cgen.event.field.getClassName());
            return Collections.singletonList(typeVariableFor(cgen.target).isEqualTo(TypeDescriptor2.fromType(type)));
        } catch (ClassNotFoundException | TypeException e) {
            reportFailure(cgen, e);
            return Collections.emptyList();
        }
    }

    private List<Constraint> objectStepTypes(Reference ogen) {
        try {
            return Collections.singletonList(typeVariableFor(ogen).isEqualTo(TypeDescriptor2.fromType(loadClass(ogen.attribute.typeName))));
        } catch (TypeException | ClassNotFoundException e) {
            reportFailure(ogen, e);
            return Collections.emptyList();
        }
    }

    private List<Constraint> literalStepTypes(Literal lgen) {
        // A null literal gets no constraint, leaving its variable free for other constraints to
        // fix.
        if (lgen.value == null) {
            return Collections.emptyList();
        }
        // Boxed values map to their primitive: a literal holding Integer 5 becomes int, while a
        // String stays String.
        Class<?> type = ReflectionUtils2.toPrimitiveClass(lgen.value.getClass());
        assert type.isPrimitive() || type == String.class :
                String.format("Expected %s is primitive or String", type);
        return Collections.singletonList(
                typeVariableFor(lgen).isEqualTo(TypeDescriptor2.of(type)));
    }

    private List<Constraint> classLiteralStepTypes(Argument cgen) {
        try {
            Class<?> clazzValue = loadClass(cgen.value.name);
            // A class literal naming X gets the type Class<X>; Class itself is also loaded through
            // the configured loader.
            ClassTypeTerm clazzType = new ClassTypeTerm(loadClass(Class.class.getName()),
                    TypeDescriptor2.of(clazzValue));
            return Collections.singletonList(typeVariableFor(cgen).isEqualTo(clazzType));
        } catch (ClassNotFoundException e) {
            reportFailure(cgen, e);
            return Collections.emptyList();
        }
    }

    private List<Constraint> constructorStepTypes(Declaration cgen) {
        // One shared variable T: the node is T[] and every operand equals T. Three operands give
        // four constraints forcing all operands to one type; with no operands only the node's own
        // constraint remains.
        InferenceVariable<?> allParameters = new InferenceVariable<>();
        ArrayTypeTerm allParametersType = new ArrayTypeTerm(new VariableTypeTerm(allParameters));
        Constraint constraint = typeVariableFor(cgen).isEqualTo(allParametersType);
        return Stream.concat(
                        Stream.of(constraint),
                        Arrays.stream(cgen.operands)
                                .map(argument -> typeVariableFor(argument).isEqualTo(new VariableTypeTerm(allParameters))))
                .collect(Collectors.toList());
    }

    private List<Constraint> arrayPutStepTypes(Alternation agen) {
        // The first part is an array of A, the second an int index, and A must be a subtype of the
        // node's type, so the node is typed at least as the element type.
        VariableTypeTerm alternative = new VariableTypeTerm(new InferenceVariable<>());
        try {
            ArrayTypeTerm arrayType = new ArrayTypeTerm(alternative);
            Constraint insertConstraint =
                    typeVariableFor(agen.first)
                            .isEqualTo(arrayType);
            Constraint indexConstraint = typeVariableFor(agen.second).isEqualTo(TypeDescriptor2.fromType(int.class));
            Constraint superConstraint = Constraint.forTerm(alternative)
                    .isSubtypeOf(termOf(agen));
            return Arrays.asList(
                    insertConstraint,
                    indexConstraint,
                    superConstraint);
        } catch (TypeException e) {
            // Any TypeException from this block becomes an AssertionError instead of being
            // reported.
            throw new AssertionError("Unreachable");
        }
    }

    private List<Constraint> methodStepTypes(Call mgen) {
        List<Constraint> constraints = new ArrayList<>();
        MethodSignature signature = mgen.method;
        Executable executable = signature.resolve(classLoader);
        Class<?> owner = executable.getDeclaringClass();
        TypeVariable[] typeParameters = owner.getTypeParameters();
        // return type
        try {
            // For a constructor the declaring class stands in for the return type.
            TypeDescriptor2 returnTypeDescriptor = TypeDescriptor2.fromType(executable instanceof Method
                    ? ((Method) executable).getGenericReturnType() : owner);
            // The return type must be a subtype of the call node's type; a failure drops only this
            // constraint.
            constraints.add(Constraint.forTerm(returnTypeDescriptor).isSubtypeOf(termOf(mgen)));
        } catch (TypeException e) {
            reportFailure(mgen, e);
        }
        // self argument
        if (mgen.target != null) {
            // the declaring class's type parameters become the type arguments of the receiver type
            TypeDescriptor2[] param =
                    Arrays.stream(typeParameters)
                            .map(VariableTypeTerm::new)
                            .toArray(TypeDescriptor2[]::new);
            ClassTypeTerm objectType = new ClassTypeTerm(executable.getDeclaringClass(), param);
            // For example a method declared in a class with type parameter E makes the target a
            // subtype of that class applied to the variable term for E.
            constraints.add(typeVariableFor(mgen.target).isSubtypeOf(objectType));
        }
        // method parameters
        AnnotatedType[] annotatedParameterTypes = executable.getAnnotatedParameterTypes();
        // This assumes mgen.operands has at least as many entries as the executable has
        // parameters; fewer would throw an index exception.
        for (int i = 0; i < executable.getParameterCount(); i++) {
            try {
                // Operand i must be a subtype of the generic type of parameter i; a failure on one
                // parameter skips only that parameter.
                constraints.add(typeVariableFor(mgen.operands[i])
                        .isSubtypeOf(TypeDescriptor2.fromType(annotatedParameterTypes[i].getType())));
            } catch (TypeException e) {
                reportFailure(mgen.operands[i], e);
            }
        }
        return constraints;
    }

    private List<Constraint> ruleStepTypes(Rule rule) {
        // A null rule name only skips the rule's own constraint.
        List<Constraint> constraints = new ArrayList<>();
        // Each action with a result node is tied to a type: a Trigger result equals Exception, any
        // other result equals the generic return type of the stub's method.
        for (Requirement requirement : rule.getActions()) {
            Node2 generator = requirement.getResult();
            if (generator != null) {
                try {
                    Type ruleType;
                    if (requirement instanceof Trigger) {
                        ruleType = loadClass(Exception.class.getName());
                    } else {
                        ruleType = requirement.methodStub.method.resolve(classLoader)
                                .getAnnotatedReturnType().getType();
                    }
                    constraints.add(typeVariableFor(generator)
                            .isEqualTo(TypeDescriptor2.fromType(ruleType)));
                } catch (TypeException | ReflectiveOperationException | ReflectionException e) {
                    reportFailure(generator, e);
                }
            }
        }
        // If the rule names a bean class, the rule node itself equals that class.
        if (rule.beanClass != null) {
            try {
                constraints.add(typeVariableFor(rule).isEqualTo(TypeDescriptor2.fromType(loadClass(rule.beanClass))));
            } catch (TypeException | ReflectiveOperationException | ReflectionException e) {
                reportFailure(rule, e);
            }
        }
        return constraints;
    }

    /**
     * All loading goes through this resolver's loader, including Class and Exception above.
     */
    private Class<?> loadClass(String className) throws ClassNotFoundException {
        return ReflectionUtils2.loadClassByName(className, classLoader);
    }
}
