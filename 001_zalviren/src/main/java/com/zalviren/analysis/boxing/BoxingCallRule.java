/*
 * Marks constructors as trivial while the call graph is resolved. It ignores anything that is not
 * a constructor. A constructor keeps its locally-trivial flag only if every callee qualifies: the
 * callee is itself a trivial constructor, is one of the wrapper boxing or unboxing methods, or is
 * a constructor of a JDK class. The flag and the testability verdict both live on the shared
 * MethodInformation and are changed in place, so callers see the result after this listener runs.
 */
package com.zalviren.analysis.boxing;

import com.zalviren.classinfo.MethodInformation;
import com.zalviren.callgraph.CallGraphWalker.Listener;
import com.zalviren.analysis.testability.MethodTestability;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class BoxingCallRule implements Listener {

  /**
   * Eight primitive-to-wrapper valueOf calls and eight wrapper-to-primitive xxxValue calls.
   * Autoboxing compiles to these, so they do not count against triviality.
   */
  private static Set<MethodSignature> BOXING_METHODS = Stream.of(
      MethodSignature.fromMember(Boolean.class, "valueOf", boolean.class),
      MethodSignature.fromMember(Double.class, "valueOf", double.class),
      MethodSignature.fromMember(Float.class, "valueOf", float.class),
      MethodSignature.fromMember(Long.class, "valueOf", long.class),
      MethodSignature.fromMember(Integer.class, "valueOf", int.class),
      MethodSignature.fromMember(Short.class, "valueOf", short.class),
      MethodSignature.fromMember(Byte.class, "valueOf", byte.class),
      MethodSignature.fromMember(Character.class, "valueOf", char.class),
      MethodSignature.fromMember(Boolean.class, "booleanValue"),
      MethodSignature.fromMember(Double.class, "doubleValue"),
      MethodSignature.fromMember(Float.class, "floatValue"),
      MethodSignature.fromMember(Long.class, "longValue"),
      MethodSignature.fromMember(Integer.class, "intValue"),
      MethodSignature.fromMember(Short.class, "shortValue"),
      MethodSignature.fromMember(Byte.class, "byteValue"),
      MethodSignature.fromMember(Character.class, "charValue")
  ).collect(CollectorUtils.toSet());

  @Override
  public final void onResolved(MethodSignature signature,
      MethodInformation method,
      Map<MethodSignature, MethodInformation> callees) {
    // Only constructors are judged; other methods keep their flag and testability untouched.
    if (!signature.isConstructor()) {
      return;
    }
    // A constructor stays trivial when every callee is trivial, a boxing method or a JDK constructor
    method.locallyTrivialConstructor = method.locallyTrivialConstructor
    && callees.entrySet().stream().allMatch(
        entry -> entry.getValue().locallyTrivialConstructor
        || BOXING_METHODS.contains(entry.getKey())
        || (entry.getKey().isConstructor() && ReflectionUtils
                .isJdkClass(entry.getKey().className)));
    // The flag is ANDed with its previous value, so this listener can only clear it, never set it.
    // Once false, the stream check is skipped.
    if (method.locallyTrivialConstructor) {
      {
        // A NOT_CALLABLE verdict takes priority, so an uncallable constructor is not relabelled as
        // trivial.
        if (method.testability.getCategory()
            .equals(TestabilityMessage.Category.NOT_CALLABLE)) {
          return;
        }
      };
      method.testability = MethodTestability.TrivialConstructor;
    }
  }

}
