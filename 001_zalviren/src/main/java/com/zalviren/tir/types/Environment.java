package com.zalviren.tir.types;

import com.zalviren.tir.types.resolution.TypeVariableResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A call of an executable as a type token: the type that defines it, the executable and the runtime
 * bounds given for the executable's own type parameters (none for a raw call).
 */
public final class Environment {
  private final Bound definingType;
  private final Executable executable;
  private final Bound[] typeArguments;

  private Environment(Bound definingType, Executable executable, Bound[] typeArguments) {
    this.definingType = definingType;
    this.executable = executable;
    this.typeArguments = typeArguments;
  }

  /**
   * @param typeArguments the bounds of the executable's type parameters, in declaration order;
   *     empty for a raw call
   */
  public static Environment create(Bound definingType, Executable executable, Bound[] typeArguments) {
    return new Environment(definingType, executable, typeArguments.clone());
  }

  /**
   * A constructor called on definingType without type arguments of its own.
   */
  public static Environment fromConstructor(Bound definingType, Constructor<?> constructor) {
    return create(definingType, constructor, new Bound[0]);
  }

  public Executable getExecutable() {
    return executable;
  }

  public Bound getDefiningType() {
    return definingType;
  }

  /**
   * The text that names the call: the defining class, the executable's name and its JVM
   * descriptor, e.g. <code>java.util.ArrayList.add(Ljava/lang/Object;)Z</code>.
   */
  public String getKey() {
    return definingType.getFullName() + "."
        + (executable instanceof Constructor<?> ? "<init>" : executable.getName()) + getDescriptor();
  }

  /** The type the call is made on: the defining type. */
  public Bound getOwnerType() {
    return definingType;
  }

  /** The bounds given for the executable's own type parameters; empty for a raw call. */
  public List<Bound> getBounds() {
    return Arrays.asList(typeArguments.clone());
  }

  /** The erased parameter types of the executable. */
  public Class<?>[] getParameters() {
    return executable.getParameterTypes();
  }

  /** The class whose executable is called: the class under test of this call. */
  public Class<?> getSubject() {
    return definingType.getRawClass();
  }

  /**
   * Whether the call is a static method of the subject, whose class therefore stays unmocked: a
   * static mock of it would replace the very call (a reading of StaticMockingDecider, its caller).
   */
  public boolean isExcluded() {
    return executable instanceof Method && Modifier.isStatic(executable.getModifiers());
  }

  public boolean isConstructor() {
    return executable instanceof Constructor<?>;
  }

  /** The executable's JVM descriptor, e.g. <code>(Ljava/lang/Object;)Z</code>. */
  public String getDescriptor() {
    return executable instanceof Constructor<?>
        ? com.zalviren.shaded.org.objectweb.asm.Type.getConstructorDescriptor((Constructor<?>) executable)
        : com.zalviren.shaded.org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
  }

  /** The name of the called method; the class name for a constructor. */
  public String getMethodName() {
    return executable.getName();
  }

  /** Whether the executable declares type parameters of its own. */
  public boolean isGeneric() {
    return executable.getTypeParameters().length > 0;
  }

  /** Whether the call gives no type arguments. */
  public boolean isRaw() {
    return typeArguments.length == 0;
  }

  /**
   * The bounds of the executable's type parameters, and of the defining class's as the defining
   * type gives them; null for a raw call.
   */
  @Nullable
  public TypeVariableResolver getSubstitution() {
    if (isRaw()) {
      return null;
    }
    TypeVariable<?>[] parameters = executable.getTypeParameters();
    return new TypeVariableResolver() {
      @Override
      public Bound lookup(TypeVariable<?> variable, Set<Type> visited) {
        for (int i = 0; i < parameters.length && i < typeArguments.length; i++) {
          if (parameters[i].equals(variable)) {
            return typeArguments[i];
          }
        }
        return definingType.resolveType(variable);
      }
    };
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Environment)) {
      return false;
    }
    Environment other = (Environment) o;
    return definingType.equals(other.definingType) && executable.equals(other.executable)
        && Arrays.equals(typeArguments, other.typeArguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(definingType, executable) * 31 + Arrays.hashCode(typeArguments);
  }

  @Override
  public String toString() {
    return definingType + "." + executable.getName()
        + (isRaw() ? "" : Arrays.toString(typeArguments));
  }
}
