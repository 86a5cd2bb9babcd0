package com.zalviren.analysis.bytecode.values;

import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Optional;

/**
 * An interpreter that gathers the values leaving the method (returned, or marked escaped by an
 * operation it does not follow) into one merged result, and remembers the field of this whose
 * value was checked for null, so a lazy initialisation may write that field back.
 */
public abstract class BaseInterpreter extends Interpreter<Value> {
  private Value result;
  private String nullCheckedField;

  protected BaseInterpreter(int api) {
    super(api);
  }

  /** Merges a value leaving the method into the result; a top value makes the result top. */
  protected final void markEscaped(Value value) {
    result = result == null ? value : merge(result, value);
  }

  /** Records the field of this whose value was checked for null; the last one checked is in scope. */
  protected final void recordNullCheck(String field, Value value) {
    nullCheckedField = field;
  }

  protected final Optional<String> currentField() {
    return Optional.ofNullable(nullCheckedField);
  }

  /** The merge of all escaped values, or null when none left the method. */
  public final Value result() {
    return result;
  }
}
