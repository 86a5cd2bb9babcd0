package com.zalviren.cover.ris.runtime.trace;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * Header fields are only held in memory. Nothing is written to the control file until close().
 */
public class RecordingWriter implements AutoCloseable {
    /**
     * The four ASCII bytes "DCRT" open every control file. Recording.readHeader checks them byte
     * by byte.
     */
    public static final byte[] MAGIC =
            new byte[] {(byte) 'D', (byte) 'C', (byte) 'R', (byte) 'T'};

    /** Version of the control file format, written right after the magic number. */
    static final long VERSION = 4051279824548619978L;

    private ByteBuffer buffer;
    private final InterruptSafeFile channel;
    private long startTime;
    private long endTime;
    private String target;
    private String host;
    private String javaName;
    private String javaVersion;
    private String coverVersion;
    private String workingDirectory;

    /**
     * Creates a new recording writer.
     *
     * @param path the path of the file to be written
     */
    public RecordingWriter(Path path) {
        // A 16384-byte direct buffer. The whole header normally fits in it, so close() usually
        // writes once.
        this(new InterruptSafeFile(path), ByteBuffer.allocateDirect(16384));
    }

    /**
     * Creates a new recording writer.
     *
     * @param channel the channel to write data in
     */
    private RecordingWriter(final InterruptSafeFile channel, final ByteBuffer buffer) {
        this.channel = channel;
        this.buffer = buffer;
    }

    /**
     * Sets the start time of the recording.
     *
     * @param startTime the start time in epoch milliseconds
     */
    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the end time of the recording.
     *
     * @param endTime the end time in epoch milliseconds
     */
    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Sets the name of the target type.
     *
     * @param target the binary name of the target type
     */
    public final void setTarget(String target) {
        // Checked only when assertions are enabled. A binary name uses '.', for example
        // java.lang.String, not java/lang/String.
        assert !target.contains("/") : "Expected a binary name, not an internal name";
        this.target = target;
    }

    /**
     * Sets the name of the host.
     *
     * @param host the hostname of the recording host
     */
    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets the JVM runtime details.
     *
     * @param javaName JVM name
     * @param javaVersion JVM version
     * @param coverVersion Cover version
     */
    public final void setRuntime(String javaName, String javaVersion, String coverVersion) {
        this.javaName = javaName;
        this.javaVersion = javaVersion;
        this.coverVersion = coverVersion;
    }

    /** Records the working directory of the JVM. */
    public final void captureWorkingDirectory() {
        this.workingDirectory = System.getProperty("user.dir");
    }

    /**
     * Writes a long integer.
     *
     * @param value the value to write
     */
    private void writeLong(long value) {
        // ensure that there is enough space remaining
        if (buffer.remaining() < Long.BYTES) {
            // InterruptSafeFile.write clears the buffer afterwards, so after flush it is empty and
            // ready for writing.
            flush();
        }

        // write the value
        buffer.putLong(value);
    }

    /**
     * Writes a string.
     *
     * @param value the value to write
     */
    private void writeString(@Nullable String value) {
        // null is stored as a zero-length string, so the reader gets "" rather than null.
        if (value == null) {
            value = "";
        }

        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // 4-byte length prefix plus the UTF-8 bytes. For example "héllo" has 6 bytes, so it needs
        // 10.
        final int length = Integer.BYTES + bytes.length;

        // ensure that there is enough space remaining
        if (buffer.remaining() < length) {
            flush();
        }

        // ensure that the value can be written
        if (buffer.capacity() < length) {
            assert buffer.position() == 0 : "Buffer should be empty";
            // Replaces the buffer with a heap buffer exactly this large. Later entries continue in
            // the new buffer.
            buffer = ByteBuffer.allocate(length);
        }

        // write the string to the buffer
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    /** Flush data in the buffer. */
    private void flush() {
        // flip exposes only the bytes written so far, from 0 to the current position.
        buffer.flip();
        channel.write(buffer);
    }

    @Override
    public synchronized void close() {
        assert buffer.remaining() >= Integer.BYTES
                : String.format("Expected buffer.remaining() >= %d but got %d", Integer.BYTES,
                        buffer.remaining());

        // write the header
        buffer.put(MAGIC);

        // write every entry
        writeLong(VERSION);
        // From here on the order must match Recording.readHeader: version, start, end, then the
        // seven strings.
        writeLong(startTime);
        writeLong(endTime);
        writeString(target);
        writeString(host);
        writeString(javaName);
        writeString(javaVersion);
        writeString(coverVersion);
        // The classpath slot is always written empty, keeping the field positions the reader
        // expects.
        writeString(null);
        writeString(workingDirectory);

        // write remaining data and close channel
        flush();
        // The channel is closed only after the final flush, so every header byte reaches the file.
        channel.close();
    }
}
