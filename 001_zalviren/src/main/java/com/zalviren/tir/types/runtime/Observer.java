package com.zalviren.tir.types.runtime;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What the assertion generator is given about the code under test (the file the test goes to, the
 * user's class loader and the class index) and resolves the calls observed on a mock with: a
 * method called on a variable of a type, with the argument values it got,
 * becomes the call's flags: the method, the type it was called on and the method's type
 * arguments, each taken from the class of the argument passed for a parameter of exactly that
 * type variable, else Object.
 */
public final class Observer {
  private final String name;
  private final ClassLoader classLoader;
  @Nullable private final ClassInfoIndex index;

  public Observer(String name, ClassLoader classLoader, @Nullable ClassInfoIndex index) {
    this.name = name;
    this.classLoader = classLoader;
    this.index = index;
  }

  public ArgumentFlags resolve(TypeDescriptor2 type, Method method, List<?> observedArguments) {
    List<TypeDescriptor2> typeArguments = new ArrayList<>();
    Type[] parameters = method.getGenericParameterTypes();
    for (TypeVariable<Method> variable : method.getTypeParameters()) {
      TypeDescriptor2 argument = TypeTerms.objectType;
      for (int i = 0; i < parameters.length && i < observedArguments.size(); i++) {
        if (variable.equals(parameters[i]) && observedArguments.get(i) != null) {
          argument = TypeTerms.eraseClassType(observedArguments.get(i).getClass());
          break;
        }
      }
      typeArguments.add(argument);
    }
    return ArgumentFlags.of(method, TypeTerms.getClassTerm(type), typeArguments);
  }
}
