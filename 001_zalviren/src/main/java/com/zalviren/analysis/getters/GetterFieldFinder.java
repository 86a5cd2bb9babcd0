/*
 * Decides from access flags, descriptor and name whether a method looks like a getter, and if so
 * runs FieldNameInterpreter over it with ASM's Analyzer and returns the field tag of the
 * interpreter's result. A rejected method, a null result or an AnalyzerException each give an
 * empty Optional.
 */
package com.zalviren.analysis.getters;

import static com.zalviren.index.IndexFilters.isInstanceMethod;
import static com.zalviren.cover.commons.reflect.ClassNames.getPackageName;
import static com.zalviren.cover.commons.reflect.MethodSignature.of;
import static com.zalviren.cover.logging.LogSupport.getLogger;
import static com.zalviren.cover.logging.LogSupport.getVerboseMarker;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static java.util.Optional.empty;

import com.zalviren.analysis.bytecode.values.TypedValue;
import com.zalviren.cover.commons.reflect.MethodSignature.Qualification;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;

public class GetterFieldFinder {
  private static final Logger logger = getLogger(GetterFieldFinder.class);

  /**
   * Determines the name of the field corresponding to a getter using heuristics and abstract
   * interpretation.
   *
   * @param method a method
   * @param className class name to which the method belongs to
   * @return Optional containing the field name if the method looks like a getter, and if we manage
   *     to detect which field corresponds to it.
   */
  public static Optional<String> findReturnedField(MethodNode method, String className) {
    // Static and private methods are rejected before any bytecode is analysed.
    if (!isInstanceMethod(method) || (method.access & ACC_PRIVATE) != 0) {
      return empty();
    }
    String methodName = method.name;
    String methodDesc = method.desc;
    // A descriptor starting with "()" takes no parameters, e.g. "()I" passes and "(I)I" fails. The
    // name must be exactly size, get, find or toString, or match the listed prefixes through
    // StringHelper.startsWithAny; Enum's own toString is always excluded.
    if (!methodDesc.startsWith("()")
        || Type.getType(methodDesc).getReturnType().equals(Type.VOID_TYPE)
        || (!Arrays.asList("size", "get", "find", "toString").contains(methodName)
            && !StringHelper.startsWithAny(Arrays.asList("get", "find", "to", "is", "has"), methodName))
        || (className.equals("java/lang/Enum") && "toString".equals(methodName))) {
      return empty();
    }
    // A new interpreter per call, since its state is read back through result() once analyze has
    // run.
    FieldNameInterpreter interpreter = new FieldNameInterpreter();
    Analyzer<Value> analyzer = new Analyzer<>(interpreter);
    try {
      analyzer.analyze(className, method);
      // A null result gives empty; otherwise the result's field Optional is returned as is, and it
      // may itself be empty.
      if (interpreter.result() == null) {
        return empty();
      }
      return ((TypedValue) interpreter.result()).field;
    } catch (AnalyzerException ae) {
      // Invalid bytecode makes the Analyzer throw; the method is logged at info level under the
      // verbose marker and treated as not a getter.
      logger.info(
          getVerboseMarker(),
          "{} seems to be invalid; in particular {} could not be analysed. "
              + "This is likely due to a broken jar file. "
              + "Try replacing this class with a valid version.",
          className,
          of(getPackageName(className), method.name, method.desc)
              .format(Qualification.UNQUALIFIED));
      return empty();
    }
  }
}
