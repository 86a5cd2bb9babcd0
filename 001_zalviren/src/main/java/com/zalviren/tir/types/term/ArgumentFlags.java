package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * An executable (method or constructor) together with the type it is referenced through (the
 * defining type) and the type arguments for its method type parameters.
 * <Ul>
 *     <LI>The defining type may be a subtype of the declaring type.</LI>
 *     <LI>The declaring type is the type denoted by <tt>Executable#getDeclaringClass</tt>.</LI>
 *     <LI>The list of type arguments is substituted for the type parameters of the executable.</LI>
 * </Ul>
 */
public final class ArgumentFlags {
    private final Executable executable;
    private final ClassTypeTerm definingType;
    private final List<TypeDescriptor2> typeArguments;

    public ArgumentFlags(Executable executable, ClassTypeTerm definingType,
            List<TypeDescriptor2> typeArguments) {
        // There is one type argument per method type parameter, so a non-generic method takes an
        // empty list.
        assert typeArguments.size() == executable.getTypeParameters().length :
                String.format("Trying to instantiate %s which has %d method type parameters with a parameter vector of size %d", executable, executable.getTypeParameters().length, typeArguments.size());
        this.executable = executable;
        this.definingType = definingType;
        // This is a read-only view that wraps the caller's list without copying it, so later
        // changes to that list show through.
        this.typeArguments = Collections.unmodifiableList(typeArguments);
    }

    public static ArgumentFlags of(Executable executable, ClassTypeTerm definingType,
            List<TypeDescriptor2> typeArguments) {
        return new ArgumentFlags(executable, definingType, typeArguments);
    }

    public static ArgumentFlags of(Executable executable, ClassTypeTerm definingType,
            TypeDescriptor2... typeArguments) {
        return new ArgumentFlags(executable, definingType, Arrays.asList(typeArguments));
    }

    /*
     * Looks up the named method on the raw class of the invoker.
     */
    public static ArgumentFlags lookup(ClassTypeTerm invoker, String methodName,
            List<TypeDescriptor2> argTypes,
            @Nullable List<TypeDescriptor2> typeArgs) {
        // The lookup uses the erased classes of the argument terms.
        Method executable = ReflectionUtils2.findMethodOrThrow(invoker.getRawClass(), methodName,
                TypeTerms.toClasses(argTypes));
        // Null and empty both mean no explicit type arguments. The constructor assertion then
        // requires the method to have no type parameters.
        if (typeArgs == null || typeArgs.isEmpty()) {
            return ArgumentFlags.of(executable, invoker);
        } else {
            return ArgumentFlags.of(executable, invoker, typeArgs);
        }
    }

    /**
     * Static (listed as defined in <code>Executable#getDeclaringClass</code>) invocation
     * <li> defining type (static type) is the declaring type.
     * <li>substitution is argument-determined.
     */
    public static ArgumentFlags ofDeclaringClass(Executable executable,
            TypeDescriptor2... typeArguments) {
        /* a non-static method of a generic class cannot be referenced
           through the bare declaring class
         */
        assert executable.getDeclaringClass().getTypeParameters().length == 0
               || Modifier.isStatic(executable.getModifiers())
                : "Could not apply convenience factory for methods in non-generic classes to the "
                + "non-static method " + executable;

        // The defining type is the declaring class with no type arguments.
        return ArgumentFlags.of(executable, new ClassTypeTerm(executable.getDeclaringClass()),
                typeArguments);
    }

    /*
     * Converts this to a type token.
     */
    public final Environment toTypeToken() {
        // Raw arguments are dropped, so a raw call yields an empty array. fromTypeToken restores
        // them from isRaw.
        return Environment.create(definingType.toRuntimeType(), executable,
                typeArguments.stream()
                        .filter(arg -> !(arg instanceof RawTypeTerm))
                        .map(TypeDescriptor2::toRuntimeType)
                        .toArray(Bound[]::new));
    }

    public static ArgumentFlags fromTypeToken(Environment typeToken) {
        // without a substitution the type arguments are either all raw or absent
        if (typeToken.getSubstitution() == null) {
            // For a raw generic method, every method type parameter gets RawTypeTerm, so the list
            // length equals the parameter count.
            if (typeToken.isRaw() && typeToken.isGeneric()) {
                List<TypeDescriptor2> rawTypeArguments = IntStream.range(0,
                        typeToken.getExecutable().getTypeParameters().length)
                        .boxed()
                        .<TypeDescriptor2>map(arg -> RawTypeTerm.INSTANCE)
                        .collect(Collectors.toList());
                // The defining type's term must be a ClassTypeTerm, otherwise the cast throws
                // ClassCastException.
                return new ArgumentFlags(typeToken.getExecutable(),
                        (ClassTypeTerm) typeToken.getDefiningType().toTypeTerm(),
                        rawTypeArguments);
            } else {
                // Otherwise there are no type arguments, and the constructor assertion requires
                // the executable to have no type parameters.
                return new ArgumentFlags(typeToken.getExecutable(),
                        (ClassTypeTerm) typeToken.getDefiningType().toTypeTerm(),
                        Collections.emptyList());
             }

        } else {
            // Variables are resolved in declaration order, so the list lines up with
            // getTypeParameters.
            return new ArgumentFlags(typeToken.getExecutable(),
                    (ClassTypeTerm) typeToken.getDefiningType().toTypeTerm(),
                    Arrays.stream(typeToken.getExecutable().getTypeParameters())
                        .map(tv -> typeToken.getSubstitution().lookup(tv, Collections.emptySet()))
                        .map(Bound::toTypeTerm)
                        .collect(Collectors.toList()));
        }

    }

    /**
     * The other executables that a call written like this one could select: the constructors of
     * the class, or the methods of the same name visible on the receiver class (the defining class
     * when no receiver is given), with as many parameters. Each is referenced through this
     * defining type; a generic one has the raw bounds of its type parameters as type arguments.
     */
    public final Stream<ArgumentFlags> overloadsFor(@Nullable Class<?> receiver) {
        Class<?> owner = receiver != null ? receiver : definingType.getRawClass();
        int arity = executable.getParameterCount();
        List<Executable> candidates = new ArrayList<>();
        if (executable instanceof Constructor) {
            candidates.addAll(Arrays.asList(executable.getDeclaringClass().getDeclaredConstructors()));
        } else {
            candidates.addAll(Arrays.asList(owner.getMethods()));
            for (Class<?> cls = owner; cls != null; cls = cls.getSuperclass()) {
                candidates.addAll(Arrays.asList(cls.getDeclaredMethods()));
            }
        }
        Class<?> defining = definingType.getRawClass();
        return candidates.stream()
                .filter(other -> !other.equals(executable) && !other.isSynthetic())
                .filter(other -> other.getParameterCount() == arity)
                .filter(other -> other.getName().equals(executable.getName()))
                .filter(other -> other.getDeclaringClass().isAssignableFrom(defining))
                .distinct()
                .map(other -> new ArgumentFlags(other, definingType,
                        Arrays.stream(other.getTypeParameters())
                                .map(variable -> (TypeDescriptor2) TypeDescriptor2.of(
                                        TypeDescriptor2.ofType(variable.getBounds()[0])
                                                .getOptionalRawClass().orElse(Object.class), true))
                                .collect(Collectors.toList())));
    }

    public final boolean hasTypeParameters() {
        return executable.getTypeParameters().length > 0;
    }

    public final String getSignature() {
        return ReflectionUtils2.getSignature(executable);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArgumentFlags referenceFlags = (ArgumentFlags) o;
        return this.executable.equals(referenceFlags.executable)
                && this.definingType.equals(referenceFlags.definingType)
                && this.typeArguments.equals(referenceFlags.typeArguments);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(executable, definingType, typeArguments);
    }

    @Override
    public final String toString() {
        // With arguments String and Integer the head is <String, Integer>, and with none it is
        // empty.
        final String typeHead = typeArguments.isEmpty() ? "" : "<"
                + typeArguments.stream().map(TypeDescriptor2::toString)
                        .collect(Collectors.joining(", "))
                + '>';
        return String.format("%s { %s%s }", definingType, typeHead, executable);
    }

    public final Executable getExecutable() {
        return executable;
    }

    /**
     * The type used to reference the executable.
     */
    public final ClassTypeTerm getDefiningType() {
        return definingType;
    }

    /**
     * The declaring type of the executable
     */
    public final ClassTypeTerm getDeclaringType() {
        // Walks from the defining type up to the declaring class. No such supertype means this
        // instance was built inconsistently.
        return TypeTerms.asSupertype(definingType, executable.getDeclaringClass())
                .map(ClassTypeTerm.class::cast)
                .orElseThrow(() -> new AssertionError(this
                        + " is inconsistent: the defining class is not a subtype of the declaring class"));
    }

    public final List<TypeDescriptor2> getTypeArguments() {
        return typeArguments;
    }

    /**
     * Build a substitution that maps the type parameters of the declaring class to the type
     * arguments of the declaring type, and the type parameters of the executable to the type
     * arguments of this instance.
     */
    private Substitution buildSubstitution() {
        try {
            // Class parameters come from the declaring type's arguments, because the signature
            // uses the declaring class's variables. For a method of List<E> referenced through
            // ArrayList<String>, E maps to String.
            Substitution substitution = Substitution.of(executable.getDeclaringClass().getTypeParameters(), getDeclaringType().getTypeArguments());
            // Method type parameters are then added to the same substitution.
            substitution.putAll(Substitution.of(executable.getTypeParameters(), typeArguments.toArray(new TypeDescriptor2[0])));
            return substitution;
        } catch (TypeSubstitutionCycleException exception) {
            // A cycle here is treated as a broken invariant rather than a recoverable error.
            throw new AssertionError(exception);
        } // try-catch
    } // buildSubstitution

    /**
     * Resolves the type against the substitution of this executable.
     */
    private TypeDescriptor2 resolveType(Type type) {
        return resolveType(TypeDescriptor2.ofType(type));
    }

    // falls back to erasing the type arguments if the type has variables the substitution does not cover
    private TypeDescriptor2 resolveType(TypeDescriptor2 type) {
        // The substitution is rebuilt on every call, and nothing is cached.
        Substitution substitution = buildSubstitution();
        // If any free variable is not covered, the whole type is erased rather than partly
        // substituted.
        if (substitution.getMapping().keySet().containsAll(type.getVariables())) {
            return substitution.apply(type);
        } else {
            return TypeTerms.eraseTypeArgs(type);
        }
    }

    /**
     * The actual return type of the executable, given this ArgumentFlags definition.
     */
    public final TypeDescriptor2 getReturnType() {
        Type returnType = executable.getAnnotatedReturnType().getType();

        // the return type of a constructor is its declaring class
        if (executable instanceof Constructor<?>) {

            assert returnType instanceof Class<?> :
                    String.format("return type for constructor is not a class: %s", returnType);

            Class<?> constructorType = (Class<?>) returnType;
            // The class is resolved against the same substitution as a method's return type.
            return resolveType(TypeDescriptor2.of(constructorType, false));
        }

        return resolveType(returnType);
    }

    /**
     * The actual parameter types of the executable, given this ArgumentFlags definition.
     */
    public final TypeDescriptor2[] getParameterTypes() {
        // Generic parameter types are used, not erased ones, so variables can be substituted.
        // List<E>.add(E) referenced through List<String> gives String.
        return Arrays.stream(executable.getAnnotatedParameterTypes())
                .map(AnnotatedType::getType)
                .map(this::resolveType)
                .toArray(TypeDescriptor2[]::new);
    }

    public final int getModifiers() {
        return executable.getModifiers();
    }

    public final boolean isStatic() {
        return Modifier.isStatic(this.getModifiers());
    }

    public final boolean isConstructor() {
        return executable instanceof Constructor;
    }

    /**
     * Returns true if the executable is a method and not static.
     */
    public final boolean isInstanceMethod() {
        // Constructors count as neither static nor instance methods here.
        return executable instanceof Method && !isStatic();
    }

    public final String getAsmDescriptor() {
        if (isConstructor()) {
            // For example, a constructor taking int gives (I)V, and a method String m(int) gives
            // (I)Ljava/lang/String;.
            return com.zalviren.shaded.org.objectweb.asm.Type.getConstructorDescriptor((Constructor<?>) executable);
        } else {
            return com.zalviren.shaded.org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
        }
    }

    public final String getName() {
        return executable.getName();
    }

    /**
     * Seals the defining type and every type argument in place and returns this. The executable is
     * not touched.
     */
    public final ArgumentFlags freeze() {
        definingType.seal();
        for (final TypeDescriptor2 argument : typeArguments) {
            argument.sealTerm();
        }
        return this;
    } // freeze

    /**
     * True only when the declared parameter is a bare type variable such as T, not List<T> or T[].
     * The index must be below the parameter count, or the array access throws.
     */
    public final boolean isParameterTypeVariable(int index) {
        return executable.getAnnotatedParameterTypes()[index].getType() instanceof TypeVariable;
    }

} // ArgumentFlags
