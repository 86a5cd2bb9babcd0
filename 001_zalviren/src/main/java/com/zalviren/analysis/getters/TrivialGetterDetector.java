package com.zalviren.analysis.getters;

import static com.zalviren.cover.commons.reflect.ClassNames.getPackageName;
import static com.zalviren.cover.commons.reflect.MethodSignature.of;
import static com.zalviren.cover.logging.LogSupport.getLogger;
import static com.zalviren.cover.logging.LogSupport.getVerboseMarker;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static com.zalviren.shaded.org.objectweb.asm.Type.VOID_TYPE;

import com.zalviren.analysis.bytecode.values.TrivialValue;
import com.zalviren.cover.commons.reflect.MethodSignature.Qualification;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.cover.commons.types.known.KnownClasses;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Decides whether a method returns only a constant or a field, computing nothing. The name filter
 * matches GetterFieldFinder's, but static methods are allowed here. For them, local 0 is an
 * ordinary value, not this.
 */
public class TrivialGetterDetector {
  private static final Logger logger =
      getLogger(TrivialGetterDetector.class);

  /**
   * Returns true if the method is a non-private method with no parameters and a return type that
   * is not void and does not perform any meaningful operations to compute the return value. It
   * therefore simply returns either a constant or a field.
   *
   * @param mn a method
   * @param className class name to which the method belongs to
   * @return true if the method looks like a trivial getter.
   */
  public static boolean isTrivialGetter(MethodNode mn, String className) {
    if ((mn.access & ACC_PRIVATE) != 0) {
      // Do exclude private methods
      return false;
    }

    if (Type.getArgumentTypes(mn.desc).length > 0) {
      // Do exclude methods that have parameters
      return false;
    }

    if (Type.getType(mn.desc).getReturnType().equals(VOID_TYPE)) {
      // Do exclude methods that do not return values
      return false;
    }

    // Annotation descriptors are turned into dotted class names before comparing with the
    // qualified name of the excluded annotation.
    if (mn.visibleAnnotations != null && mn.visibleAnnotations.stream().anyMatch(annotation ->
                        Type.getType(annotation.desc).getClassName().equals(
                            KnownClasses.excludedGetterAnnotation().getQualifiedClassName()))) {
        // Do not analyse methods carrying the excluded annotation
        return false;
      }

    if (!Arrays.asList("size", "get", "find", "toString").contains(mn.name)
        && !StringHelper.startsWithAny(Arrays.asList("get", "find", "to", "is", "has"), mn.name)) {
      // Do exclude methods that do not look like getter
      return false;
    }
    TrivialGetterInterpreter interpreter =
        new TrivialGetterInterpreter();
    Analyzer<Value> analyzer = new Analyzer<>(interpreter);
    try {
      analyzer.analyze(className, mn);
      TrivialValue value = (TrivialValue) interpreter.result();
      // Only constants or field reads of either slot size count. A null result, or any other
      // value, gives false.
      return value != null
          && (value.equals(TrivialValue.CONST1)
              || value.equals(TrivialValue.CONST2)
              || value.equals(TrivialValue.FIELD1)
              || value.equals(TrivialValue.FIELD2));
    } catch (AnalyzerException ae) {
      // Unanalysable bytecode is logged only under the verbose marker and falls through to false.
      logger.info(
          getVerboseMarker(),
          "Failed to analyse potential trivial getter method (corrupt class?): {}",
          of(getPackageName(className), mn.name, mn.desc).format(Qualification.FULLY_QUALIFIED));
    }
    return false;
  }
}
