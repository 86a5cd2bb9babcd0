package com.zalviren.cover.support.output;

import java.io.OutputStream;

/**
 * Output stream which disregards all writes and never throws.
 */
public final class NullOutputStream extends OutputStream {

    /**
     * Has no state, so this one shared instance serves every caller.
     */
    public static final NullOutputStream INSTANCE = new NullOutputStream();

    @Override
    public final void write(final int b) {
        // Do nothing.
    }

    @Override
    public final void write(final byte[] b) {
        // Do nothing.
    }

    @Override
    public final void write(final byte[] buf, final int off, final int len) {
        // Do nothing.
    }

}
