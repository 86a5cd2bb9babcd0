package com.zalviren.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.TraceMember;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Class responsible for writing members in the {@code members} file. */
public class MemberWriter implements AutoCloseable {
    /** Channel used to write files. */
    private final InterruptSafeFile channel;

    /** Buffer used to write members. */
    private final ByteBuffer buffer;

    /** Indicates that some data is being flushed. */
    private boolean flushing;

    /**
     * Creates a new member writer.
     *
     * @param path the path of the file to be written
     */
    public MemberWriter(Path path) {
        this(new InterruptSafeFile(path), 16384);
    }

    /**
     * Creates a new member writer.
     *
     * @param channel the channel to write in
     * @param bufferSize the requested buffer size (the buffer is always allocated with 16384 bytes)
     */
    private MemberWriter(InterruptSafeFile channel, int bufferSize) {
        this.channel = channel;
        this.buffer = ByteBuffer.allocateDirect(16384);
        this.flushing = false;
    }

    /**
     * Writes a new member.
     *
     * @param m the member to write
     */
    public final synchronized void writeMember(TraceMember m) {
        // Space reserved is 3 bytes per char (the UTF-8 maximum per char) plus 18 bytes of fixed
        // fields. For example, names totalling 50 chars reserve 150 + 18 = 168 bytes.
        final int nameLength = m.className.length() + m.methodName.length() + m.descriptor.length();
        final int sizeNeeded = (nameLength * 3)
                + (2 * Integer.BYTES) // lengths of className and methodName
                + Integer.BYTES // descriptor length
                + Integer.BYTES // member ID
                + Byte.BYTES // member kind
                + Byte.BYTES // static flag
                ;

        // ensure that no flush is currently ongoing
        assert !flushing : "Expected no ongoing flush";

        // ensure that sufficient space remaining in the buffer
        if (buffer.remaining() < sizeNeeded) {
            flush();
        }

        // write data to the buffer
        buffer.putInt(m.id);
        // The kind is stored as a single byte holding its ordinal. MemberReader maps it back
        // through MemberKind.values().
        buffer.put((byte) m.kind.ordinal());
        writeString(m.className);
        writeString(m.methodName);
        writeString(m.descriptor);
        // The static flag is 1 or 0. MemberReader treats any non-zero byte as static.
        buffer.put(m.isStatic ? (byte) 1 : (byte) 0);
    }

    /**
     * Writes a string, prefixed by its UTF-8 byte length, to the current buffer.
     *
     * @param string the string to write
     */
    private void writeString(String string) {
        final byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the char count.
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    /** Flushes the current buffer. */
    private synchronized void flush() {
        assert !flushing : "Expected no ongoing flush";
        // Set only while the buffer is being written out. writeMember asserts it is clear.
        this.flushing = true;

        // flush the current buffer
        buffer.flip();
        // InterruptSafeFile.write clears the buffer afterwards, so writing resumes at index 0.
        channel.write(buffer);

        // tasks are done, accept new requests
        this.flushing = false;
    }

    @Override
    public synchronized void close() {
        // Buffered members are written before the file is closed.
        flush();
        channel.close();
    }
}
