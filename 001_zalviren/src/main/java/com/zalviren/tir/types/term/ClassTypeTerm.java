/*
 * Represents a class type as a term holding its raw class, its type arguments and an optional
 * enclosing type. At construction each type parameter of the raw class is paired with the argument
 * at the same position in a Substitution. When no enclosing type is supplied, one is derived from
 * the enclosing class with fresh inference variables. Conversion to a runtime Bound, boxing,
 * unboxing and substitution build new values from these parts, while equality and hashing look
 * only at the raw class and the arguments.
 */
package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.InferenceVariable;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.tir.unification.Unifier;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * term of a class type together with its type arguments, such as
 * <code>java.util.Map&lt;K,V&gt;</code>
 */
public class ClassTypeTerm extends TypeDescriptor {

    private static final Logger logger = LogSupport.getLogger(Unifier.class);

    private final Class<?> rawClass;
    /**
     * Holds the array passed to the constructor, and getTypeArguments returns this same array.
     */
    private final TypeDescriptor2[] typeArguments;
    /**
     * Null only when no enclosing type was given and the raw class has no enclosing class to
     * default from.
     */
    private final @Nullable ClassTypeTerm enclosingType;
    /**
     * Filled once in the constructor and returned as is by getSubstitution.
     */
    private final Substitution substitution;

    /**
     * view the type parameter declarations of the
     * {@link Class} as a {@link Substitution} from {@link
     * TypeVariable}s to the {@link TypeDescriptor2}s given
     * as type parameters. Computed when the {@link ClassTypeTerm}
     * is constructed
     */
    public Substitution getSubstitution() {
        return substitution;
    }

    /**
     * see {@link #create}
     */
    private ClassTypeTerm(Class<?> rawClass, @Nullable ClassTypeTerm enclosingType,
            TypeDescriptor2... typeArguments) {
        // The argument count must match the raw class's type parameters: Map takes exactly two
        // arguments, and a non-generic class takes none.
        assert typeArguments.length == rawClass.getTypeParameters().length : String.format(
            "%d typeArguments given but raw class has %d type parameters", typeArguments.length,
            rawClass.getTypeParameters().length);

        // Arguments are either all the raw marker or none of it, so a half-raw term such as
        // Map<(raw), String> is rejected.
        assert Arrays.stream(typeArguments).noneMatch(RawTypeTerm.INSTANCE::equals)
                || Arrays.stream(typeArguments)
                        .allMatch(RawTypeTerm.INSTANCE::equals) : "typeArguments should either contain only RawTypeTerm or no RawTypeTerm";

        this.rawClass = rawClass;
        this.typeArguments = typeArguments;

        // without a given enclosing type, fall back to the enclosing class with fresh inference variables
        this.enclosingType =
                AccessibleClassFilter.firstPresent(Optional.ofNullable(enclosingType),
                    defaultEnclosingType()).orElse(null);

        // Pairs parameters and arguments by position, so for Map<String, Integer> K maps to String
        // and V to Integer.
        TypeVariable<?>[] typeVariables = rawClass.getTypeParameters();
        substitution = new Substitution();
        for (int i = 0; i < typeVariables.length; i++) {
            substitution.put(typeVariables[i], typeArguments[i]);
        }
    } // ClassTypeTerm

    /**
     * Passing null makes the private constructor fall back to the default enclosing type.
     */
    public ClassTypeTerm(Class<?> rawClass, TypeDescriptor2... typeArguments) {
        this(rawClass, null, typeArguments);
    }

    public static ClassTypeTerm create(Class<?> rawClass, @Nullable ClassTypeTerm enclosingType,
            TypeDescriptor2... typeArguments) {
        return new ClassTypeTerm(rawClass, enclosingType, typeArguments);
    }

    @Override
    public final Class<?> getRawClass() {
        return rawClass;
    }

    @Override
    public TypeDescriptor2[] getTypeArguments() {
        return typeArguments;
    }

    @Override
    public boolean isParameterized() {
        return typeArguments.length != 0;
    }

    public final @Nullable ClassTypeTerm getEnclosingType() {
        return enclosingType;
    }

    public final String getName() {
        return rawClass.getName();
    }

    @Override
    public Bound toRuntimeType() {
        // Because of the all-or-none rule, a single raw argument means the whole term is raw, and
        // the bound keeps only the class.
        if (Arrays.stream(this.getTypeArguments()).anyMatch(RawTypeTerm.class::isInstance)) {
            // raw type, drop generics info
            return Bound.of(rawClass);
        }
        Bound[] argBounds = Arrays.stream(this.getTypeArguments())
                .map(arg -> {
                    // Variable arguments become unbounded; any other argument is boxed first, so
                    // an int argument contributes an Integer bound.
                    if (arg instanceof VariableTypeTerm) {
                        return Bound.UNBOUNDED;
                    } else {
                        return arg.getBoxedTerm().toRuntimeType();
                    }
                }).toArray(Bound[]::new);
        // With an enclosing type, its bound is built first and passed along, so an inner class
        // carries its outer type's arguments.
        return Optional.ofNullable(enclosingType)
                .map(ClassTypeTerm::toRuntimeType)
                .map(enclosing -> Bound.of(rawClass, enclosing, argBounds))
                .orElseGet(() -> Bound.of(rawClass, argBounds));
    }

    @Override
    public final TypeDescriptor2 getBoxedTerm() {
        // For a primitive such as int this yields a new Integer term with the same arguments; when
        // the wrapper equals the raw class, this term is returned unchanged.
        Class<?> wrapperClass = ReflectionUtils2.toWrapperClass(rawClass);
        if (rawClass != wrapperClass) {
            return new ClassTypeTerm(wrapperClass, typeArguments);
        }
        return this;
    }

    @Override
    public final TypeDescriptor2 getUnboxedTerm() {
        // The reverse of getBoxedTerm: an Integer term becomes an int term, and a class with no
        // primitive counterpart returns this.
        Class<?> primitiveClass = ReflectionUtils2.toPrimitiveClass(rawClass);
        if (rawClass != primitiveClass) {
            return new ClassTypeTerm(primitiveClass, typeArguments);
        }
        return this;
    }

    @Override
    public final TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub) {
        // The operator is applied to each argument separately, and it does not reach the enclosing
        // type.
        TypeDescriptor2[] substitutedTypeArguments =
                Arrays.stream(typeArguments).map(sub).toArray(TypeDescriptor2[]::new);
        // if any part of the substitution is the RawTypeTerm, the whole substitution should be raw
        if (Arrays.asList(substitutedTypeArguments).contains(RawTypeTerm.INSTANCE)) {
            // This restores the all-or-none rule: if K maps to raw in Map<K, V>, the result is
            // Map<(raw), (raw)>.
            Arrays.fill(substitutedTypeArguments, RawTypeTerm.INSTANCE);
        }
        // The enclosing type is kept, so the result retains the enclosing type's arguments.
        return new ClassTypeTerm(rawClass, enclosingType, substitutedTypeArguments);
    }

    private Optional<TypeDescriptor2> resolveAnnotatedType(AnnotatedType annotatedType) {
        return resolveAnnotatedType(annotatedType, substitution);
    } // resolveAnnotatedType

    private static Optional<TypeDescriptor2> resolveAnnotatedType(AnnotatedType annotatedType,
            Substitution substitution) {
        try {
            return Optional.of(substitution.apply(TypeDescriptor2.fromType(annotatedType.getType())));
        } catch (TypeException exception) {
            // A type that TypeDescriptor2.fromType rejects with TypeException gives an empty
            // result instead of an exception.
            return Optional.empty();
        }
    } // resolveAnnotatedType

    @Override
    public final <T> T accept(TypeVisitor<T> visitor) {
        return visitor.visitClassTypeTerm(this);
    }

    /**
     * infer the default type args for the enclosing type, if possible.
     *
     * @return Optional containing the default enclosing type if it exists.
     */
    private Optional<ClassTypeTerm> defaultEnclosingType() {
        @Nullable
        Class<?> enclosingClass = ReflectionUtils.getEnclosingClassOrDiagnose(rawClass);
        // A top-level class has no enclosing class, so no default enclosing type is produced.
        if (enclosingClass == null) {
            return Optional.empty();
        }
        TypeDescriptor2[] defaultedTypeArgs =
                new TypeDescriptor2[enclosingClass.getTypeParameters().length];
        // Each parameter of the enclosing class gets its own fresh inference variable, so Outer<T>
        // yields a default of Outer with one new variable. Every construction creates distinct
        // variables.
        for (int i = 0; i < defaultedTypeArgs.length; i++) {
            defaultedTypeArgs[i] = new VariableTypeTerm(new InferenceVariable<>());
        }
        return Optional.of(new ClassTypeTerm(enclosingClass, defaultedTypeArgs));
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the enclosing type and the substitution; two terms with the same raw
        // class and equal arguments are equal even if their outer types differ.
        if (!(o instanceof ClassTypeTerm)) {
            return false;
        }
        ClassTypeTerm other = (ClassTypeTerm) o;

        if (!this.rawClass.equals(other.rawClass)) {
            return false;
        }

        if (this.typeArguments.length != other.typeArguments.length) {
            return false;
        }
        for (int i = 0; i < this.typeArguments.length; i++) {
            if (!this.typeArguments[i].equals(other.typeArguments[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = Objects.hash(rawClass);
        // The hash uses the same fields that equals compares, so equal terms hash alike.
        return 31 * hash + Arrays.hashCode(typeArguments);
    }

    @Override
    public String toString() {
        // The enclosing type is left out of the text, so Outer<A>.Inner prints just as the inner
        // class name.
        if (this.getTypeArguments().length == 0) {
            return this.rawClass.getTypeName();
        } else {
            return rawClass.getTypeName() + "<"
                    + Arrays.stream(this.getTypeArguments()).map(Object::toString)
                            .collect(Collectors.joining(", "))
                    + ">";
        }
    }

    /**
     * Seals the term like sealTerm but returns the ClassTypeTerm type, which is what
     * ArgumentFlags.freeze calls on its defining type.
     */
    public final ClassTypeTerm seal() {
        super.sealTerm();
        return this;
    }

    @Override
    public final TypeDescriptor2 sealTerm() {
        super.sealTerm();
        return this;
    }

} // ClassTypeTerm
