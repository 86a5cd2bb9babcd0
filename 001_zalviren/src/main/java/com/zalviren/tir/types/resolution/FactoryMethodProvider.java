package com.zalviren.tir.types.resolution;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Resolves, for the code under test in a package (on the user's class loader and the class index),
 * the calls that create a type, the classes of the index that implement it, and the calls observed
 * on a mock while a test ran.
 */
public class FactoryMethodProvider {

  private final String packageName;
  private final ClassLoader classLoader;
  private final ClassInfoIndex classInfo;

  public FactoryMethodProvider(String packageName, ClassLoader classLoader, ClassInfoIndex classInfo) {
    this.packageName = packageName;
    this.classLoader = classLoader;
    this.classInfo = classInfo;
  }

  /** The call of a constructor or factory method, made on the given type. */
  public ArgumentFlags resolveCall(ClassTypeTerm owner, Executable executable) {
    return ArgumentFlags.of(executable, owner);
  }

  public ClassTypeTerm forClass(Class<?> type) {
    // a generic class is taken raw: the interface it stands for gives no arguments for it
    return (ClassTypeTerm) TypeTerms.eraseClassType(type);
  }

  /**
   * The classes of the index assignable to the type and reachable from the package, loaded without
   * running their static initializers; a class that does not load is left out.
   */
  public Stream<ClassTypeTerm> forClassType(ClassTypeTerm type) {
    return classInfo.findAssignable(type.getRawClass().getName(), packageName).stream()
        .map(found -> {
          try {
            return Class.forName(found.name, false, classLoader);
          } catch (ClassNotFoundException | LinkageError e) {
            return null;
          }
        })
        .filter(Objects::nonNull)
        // findAssignable answers the type and its supertypes that can be made; keep the subtypes
        .filter(type.getRawClass()::isAssignableFrom)
        .map(this::forClass);
  }

  /**
   * A method called on a variable of the type, with the argument values of each observed call (a
   * list per call, as MockMethodInvocations records them): the call's flags, each of the method's
   * type arguments taken from the class of the first argument passed for a parameter of exactly
   * that type variable, else Object.
   */
  public ArgumentFlags resolve(TypeDescriptor2 type, Method method, List<? extends List<?>> observedCalls) {
    List<TypeDescriptor2> typeArguments = new ArrayList<>();
    Type[] parameters = method.getGenericParameterTypes();
    for (TypeVariable<Method> variable : method.getTypeParameters()) {
      TypeDescriptor2 argument = TypeTerms.objectType;
      search:
      for (List<?> call : observedCalls) {
        for (int i = 0; i < parameters.length && i < call.size(); i++) {
          if (variable.equals(parameters[i]) && call.get(i) != null) {
            argument = TypeTerms.eraseClassType(call.get(i).getClass());
            break search;
          }
        }
      }
      typeArguments.add(argument);
    }
    return ArgumentFlags.of(method, TypeTerms.getClassTerm(type), typeArguments);
  }
}
