/*
 * Tracks the distinct values passed to the first enum-typed parameter of the executable and treats
 * a result as new when that argument carries a value not seen yet. The parameter position is fixed
 * once in the constructor; isNew and record both read the argument through getEnumValue and do
 * nothing when there is no enum parameter.
 */
package com.zalviren.fuzztest.coverage;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.engine.ExecutionResult;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.IntStream;

public class EnumArgumentCoverage implements TirEvaluator {
  private final int enumIndex;
  private final Set<Object> values;
  private final ArgumentFlags executable;

  static {
    LogSupport.getLogger(EnumArgumentCoverage.class);
  }

  public EnumArgumentCoverage(ArgumentFlags executable) {
    this.values = new LinkedHashSet<>();
    this.executable = executable;

    TypeDescriptor2[] parameterTypes = executable.getParameterTypes();
    // Scans parameter types in order: for parameters (String, Color, Mode) with both Color and
    // Mode enums this picks index 1, and it picks -1 when no parameter is an enum.
    this.enumIndex = IntStream.range(0, parameterTypes.length)
        .filter(i -> TypeTerms.isEnum(parameterTypes[i]))
        .findFirst().orElse(-1);
  }

  @Override
  public final boolean isNew(ExecutionResult result) {
    if (enumIndex == -1) {
      return false;
    }
    final Object val = getEnumValue(result);
    // Missing argument lists and null enum arguments never count as new and are never recorded.
    if (val == null) {
      return false;
    } else {
      return !this.values.contains(val);
    }
  }

  @Override
  public boolean isEmpty() {
    return values.isEmpty();
  }

  @Override
  public final void record(ExecutionResult result) {
    if (enumIndex == -1) {
      return;
    }
    final Object val = getEnumValue(result);
    if (val == null) {
      return;
    }
    values.add(val);
  }

  private Object getEnumValue(ExecutionResult result) {
    // Callers must rule out enumIndex == -1 first; both checks here run only when assertions are
    // enabled.
    assert enumIndex >= 0: "This method must not be called if the MUT has no enum argument";
    if (result.arguments == null) {
      return null;
    }
    assert enumIndex < result.arguments.size() : String.format(
        "The firstEnumArgument (%d) should be in the bounds of argumentValues (size="
            + "%d): %s for mut: %s with executable: %s",
        enumIndex, result.arguments.size(), result.arguments, this.executable,
        this.executable.getExecutable());

    return result.arguments.get(this.enumIndex);
  }

}
