package com.zalviren.accessors;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

/**
 * Recognises a simple accessor that stores its argument: a method taking one argument whose body
 * makes exactly one field store, with no branch and no call.
 */
public final class SimpleAccessorChecker {
  private SimpleAccessorChecker() {}

  public static boolean isSimpleAccessor(MethodNode method, String className) {
    if (Type.getArgumentTypes(method.desc).length != 1 || method.instructions.size() == 0) {
      return false;
    }
    TypeInterpreter interpreter = new TypeInterpreter();
    try {
      new Analyzer<Value>(interpreter).analyze(className.replace('.', '/'), method);
    } catch (AnalyzerException e) {
      return false;
    }
    return interpreter.isSingleEffect();
  }
}
