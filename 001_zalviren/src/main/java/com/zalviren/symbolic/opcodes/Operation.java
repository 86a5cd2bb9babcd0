package com.zalviren.symbolic.opcodes;

/** Represents an operation that computes a result from two input operands. */
public interface Operation
    extends Opcode, EffectHandlers.BinaryEffect, ProvenanceHandler.TernaryProvenance {}
