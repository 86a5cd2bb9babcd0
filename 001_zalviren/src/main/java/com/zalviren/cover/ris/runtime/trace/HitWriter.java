package com.zalviren.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.TraceMember;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/** This writer is responsible for dumping the active hits on the disk. */
public final class HitWriter implements AutoCloseable {

    /** The used channel. */
    private final InterruptSafeFile channel;

    /** The used buffer. */
    private final ByteBuffer buffer;

    /**
     * Creates a new hit writer.
     *
     * @param path the path of the file to be written
     */
    public HitWriter(Path path) {
        // With 8 bytes per hit, the 16384-byte buffer holds 2048 hits before a flush.
        this(new InterruptSafeFile(path), ByteBuffer.allocateDirect(16384));
    }

    /**
     * Creates a new hit writer.
     *
     * @param channel the channel to write data in
     */
    private HitWriter(final InterruptSafeFile channel, final ByteBuffer buffer) {
        this.channel = channel;
        this.buffer = buffer;
    }

    /**
     * Writes a single case to the hits file.
     *
     * @param member the locally modified member
     * @param hits the new hit count on this member
     */
    public final void writeHit(TraceMember member, int hits) {
        // ensure that sufficient space remaining in the buffer
        if (buffer.remaining() < Integer.BYTES + Integer.BYTES) {
            // InterruptSafeFile.write clears the buffer after writing, so the two ints always fit
            // after a flush.
            flush();
        }

        // write data to the buffer
        buffer.putInt(member.id);
        // Record layout: the member id, then the hit count, both big-endian ints. HitsReader reads
        // them in this order.
        buffer.putInt(hits);
    }

    /** Flushes the current buffer. */
    private synchronized void flush() {
        buffer.flip();
        channel.write(buffer);
    }

    @Override
    public final void close() {
        // Pending hits are written before the file is closed. Dropping this flush would lose the
        // last partial buffer.
        flush();
        channel.close();
    }
}
