package com.zalviren.symbolic.opcodes;

/**
 * A registry for opcodes, which resolves from opcode number to the enum representing the opcode.
 */
public final class OpcodeRegistry {
  /**
   * The handlers array, where an opcode number x resolves to a handler h such that x is one of
   * h's opcodes. A null entry corresponds to an unsupported opcode.
   */
  private static final Opcode[] handlersByOpcode = new Opcode[256];

  static {
    // When two classes claim the same opcode, the later one in this list wins, because entries are
    // overwritten in order.
    Class<?>[] opcodeClasses = {
      PushOpcodes.class, StoreOpcodes.class, CallOp.class,
      MemoryOp.class, ComparisonOp.class, ComparisonOpcodes.class,
      MiscOpcodes.class, ArithmeticOp.class,
      OtherOpcodes.class
    };

    for (Class<?> clazz : opcodeClasses) {
      // getEnumConstants returns null for a non-enum class, so every class listed here must be an
      // enum.
      for (Opcode handler : clazz.asSubclass(Opcode.class).getEnumConstants()) {
        for (int opcode : handler.getOpcodes()) {
          handlersByOpcode[opcode] = handler;
        }
      }
    }
  }

  /**
   * Returns the handler for the given opcode.
   *
   * @param opcode the number of the opcode to obtain the handling logic for
   * @return the handler for the given opcode, or null if the opcode is not handled
   */
  public static Opcode forOpcode(int opcode) {
    // A number outside 0..255 throws ArrayIndexOutOfBoundsException instead of returning null.
    return handlersByOpcode[opcode];
  }
}
