package com.zalviren.assertion.scope;

import com.zalviren.assertion.AssertionSuggestionException;

import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

import javax.annotation.Nullable;

/** A local variable of a method, as its local variable table (-g) names it. */
public final class LocalVariable {
  private final String name;
  private final String descriptor;

  private LocalVariable(String name, String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  /** The method's class file information, read through the loader without loading the class. */
  public static MethodInfo findMethod(String className, String methodName, ClassLoader loader)
      throws AssertionSuggestionException {
    ClassPool pool = new ClassPool(true);
    pool.appendClassPath(new LoaderClassPath(loader));
    try {
      return pool.get(className).getDeclaredMethod(methodName).getMethodInfo();
    } catch (NotFoundException e) {
      throw new AssertionSuggestionException(
          "Method " + className + "." + methodName + " could not be found.", e);
    }
  }

  /**
   * The variables live where the line begins, {@code this} left out, in the table's order; null
   * when the method has no local variable table.
   */
  @Nullable
  public static List<LocalVariable> inScope(MethodInfo method, LineScope scope) {
    CodeAttribute code = method.getCodeAttribute();
    LocalVariableAttribute table =
        code == null ? null : (LocalVariableAttribute) code.getAttribute(LocalVariableAttribute.tag);
    if (table == null) {
      return null;
    }
    List<LocalVariable> variables = new ArrayList<>();
    for (int i = 0; i < table.tableLength(); i++) {
      int start = table.startPc(i);
      if (start <= scope.getPc() && scope.getPc() < start + table.codeLength(i)
          && !table.variableName(i).equals("this")) {
        variables.add(new LocalVariable(table.variableName(i), table.descriptor(i)));
      }
    }
    return variables;
  }

  public String getName() {
    return name;
  }

  /** The declared type as a field descriptor, e.g. {@code I} or {@code Ljava/util/List;}. */
  public String getDescriptor() {
    return descriptor;
  }
}
