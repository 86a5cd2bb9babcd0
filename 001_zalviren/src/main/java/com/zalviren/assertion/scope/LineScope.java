package com.zalviren.assertion.scope;

import com.zalviren.assertion.AssertionSuggestionException;

import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LineNumberAttribute;
import javassist.bytecode.MethodInfo;

/**
 * A source line of a method and the bytecode offset where its code begins. A line without code
 * stands for the nearest line with code after it (before it when none follows), as javassist's
 * insertAt places code.
 */
public final class LineScope {
  private final int line;
  private final int pc;

  private LineScope(int line, int pc) {
    this.line = line;
    this.pc = pc;
  }

  /** The scope of the line in the method; the method needs its line number table (-g). */
  public static LineScope at(MethodInfo method, int lineNumber) throws AssertionSuggestionException {
    CodeAttribute code = method.getCodeAttribute();
    LineNumberAttribute lines =
        code == null ? null : (LineNumberAttribute) code.getAttribute(LineNumberAttribute.tag);
    if (lines == null || lines.tableLength() == 0) {
      throw new AssertionSuggestionException("No line numbers in method " + method.getName());
    }
    LineNumberAttribute.Pc near = lines.toNearPc(lineNumber);
    return new LineScope(near.line, near.index);
  }

  public int getLine() {
    return line;
  }

  /** The offset of the line's first instruction. */
  public int getPc() {
    return pc;
  }
}
