package com.zalviren.symbolic.opcodes;

import com.zalviren.symbolic.opcodes.EffectHandlers.RawEffect;

/**
 * Interface for opcodes - each opcode must provide an array of opcode numbers it corresponds to.
 * Concrete implementations should be enums, since {@link OpcodeRegistry} collects them through
 * their enum constants.
 */
public interface Opcode extends RawEffect {
  /**
   * Every number must be in 0..255, the size of the registry's table.
   */
  int[] getOpcodes();
}
