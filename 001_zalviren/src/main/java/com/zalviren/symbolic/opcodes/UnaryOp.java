package com.zalviren.symbolic.opcodes;

import com.zalviren.analysis.constraints.ProvenanceValue;

/** An operation of one operand, such as a negation or a numeric conversion. */
public interface UnaryOp {
  /**
   * The values the operation may give for the operand's values: constants are folded, any other
   * value stays symbolic.
   */
  ProvenanceValue buildAbstractValue(ProvenanceValue operand);
}
