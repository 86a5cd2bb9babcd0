package com.zalviren.symbolic.opcodes;

import com.zalviren.symbolic.opcodes.EffectHandlers.UnaryEffect;
import com.zalviren.symbolic.opcodes.ProvenanceHandler.BinaryProvenance;

/**
 * Interface for opcodes that pop one operand, from whose provenance they generate
 * {@link com.zalviren.symbolic.constraints.Effect}s and a result provenance.
 */
public interface EffectfulOpcode extends Opcode, UnaryEffect, BinaryProvenance {}
