package com.zalviren.cover.ris.invocation;

/**
 * Used to denote an unknown member id.
 */
public final class UnknownMember implements MemberOrigin {
    /**
     * The unknown member's value.
     */
    public final int value;

    public UnknownMember(int value) {
        this.value = value;
    }

    @Override
    public final String describe() {
        // Zero-padded to eight lowercase hex digits, e.g. 255 gives "unk000000ff" and -1 gives
        // "unkffffffff".
        return "unk" + String.format("%08x", value);
    }

    @Override
    public final String toString() {
        return describe();
    }
}
