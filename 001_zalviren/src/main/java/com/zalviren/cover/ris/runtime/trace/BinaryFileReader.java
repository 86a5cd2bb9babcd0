package com.zalviren.cover.ris.runtime.trace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

/** Utility class to read data from a binary file. */
public final class BinaryFileReader implements AutoCloseable {
    // the channel used to read data
    private final FileChannel channel;

    // the underlying file
    private final File file;

    // the buffer used to read data
    private final ByteBuffer buffer;

    // the position used in the file
    private long position;

    @SneakyThrows
    public BinaryFileReader(final File file) {
        // Only the channel is kept. close() releases the file through it.
        this.channel = new RandomAccessFile(file, "r").getChannel();
        this.file = file;
        // Heap buffer of 8192 bytes. Values are decoded big-endian, the ByteBuffer default.
        this.buffer = ByteBuffer.allocate(8192);
        // seek(0) leaves the buffer empty (position 0, limit 0), so the first read of any kind
        // fills it in ensureAvailable.
        this.seek(0);
    }

    /**
     * Reads a byte from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final byte readByte() {
        // ensure that at least 8 bits of data are available, then return
        ensureAvailable(Byte.BYTES);
        return buffer.get();
    }

    /**
     * Reads a 16-bit character from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final char readChar() {
        // ensure that at least 16 bits of data are available, then return
        ensureAvailable(Character.BYTES);
        // Two bytes are read as one UTF-16 code unit, not as a UTF-8 character.
        return buffer.getChar();
    }

    /**
     * Reads a 16-bit integer from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final short readShort() {
        // ensure that at least 16 bits of data are available, then return
        ensureAvailable(Short.BYTES);
        return buffer.getShort();
    }

    /**
     * Reads a 32-bit integer from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final int readInt() {
        // ensure that at least 32 bits of data are available, then return
        ensureAvailable(Integer.BYTES);
        return buffer.getInt();
    }

    /**
     * Reads a 64-bit integer from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final long readLong() {
        // ensure that at least 64 bits of data are available, then return
        ensureAvailable(Long.BYTES);
        return buffer.getLong();
    }

    /**
     * Reads a 32-bit floating point value from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final float readFloat() {
        // ensure that at least 32 bits of data are available, then return
        ensureAvailable(Float.BYTES);
        return buffer.getFloat();
    }

    /**
     * Reads a 64-bit floating point value from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final double readDouble() {
        // ensure that at least 64 bits of data are available, then return
        ensureAvailable(Double.BYTES);
        return buffer.getDouble();
    }

    /**
     * Reads an UTF-8 encoded string, prefixed by its 16-bit byte length, from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final String readShortString() {
        // The prefix counts UTF-8 bytes, not characters. For example "é" has a prefix of 2.
        final int count = readShort();
        final byte[] bytes = new byte[count];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads an UTF-8 encoded string, prefixed by its 32-bit byte length, from the underlying file.
     *
     * @return the read value
     * @throws IllegalStateException if unable to read from the file
     */
    public final String readString() {
        // Same layout as RecordingWriter.writeString: a 4-byte length, then that many UTF-8 bytes.
        final int count = readInt();
        final byte[] bytes = new byte[count];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads an array of bytes from the underlying file.
     *
     * @param array the array to fill with the read bytes
     * @throws IllegalStateException if unable to read from the file
     */
    public final void readBytes(final byte[] array) {
        // The array is copied out of the buffer in chunks of at most the buffer capacity.
        int offset = 0;
        while (offset < array.length) {
            final int chunk = Math.min(array.length - offset, buffer.capacity());
            ensureAvailable(chunk);
            buffer.get(array, offset, chunk);
            offset += chunk;
        }
    }

    /**
     * Ensure that the given amount of data is available in the buffer for reading.
     *
     * @param size the amount of data that must be available
     */
    private void ensureAvailable(int size) {
        // Invariant: position is the file offset of buffer index 0. Example: position 0 with 8190
        // of 8192 bytes consumed, then readInt. position becomes 8190, compact moves the 2 unread
        // bytes to index 0, and the read appends after them.
        if (buffer.remaining() >= size) {
            return;
        }

        // move to the new file position
        position += buffer.position();

        // compact the remaining contents of the buffer
        buffer.compact();

        // read missing amount of data
        try {
            // One read call appends after the compacted bytes, up to the buffer capacity.
            channel.read(buffer);
        } catch (IOException e) {
            // Every channel failure is reported as an unchecked IllegalStateException naming the
            // file.
            throw newIoError(e);
        }

        // prepare the buffer for reading
        buffer.flip();
    }

    /**
     * Returns the position of the reader in the file.
     *
     * @return the position of the reader in the file
     */
    public final long getPosition() {
        // Adding the buffer's position to the offset of index 0 gives the offset of the next
        // unread byte.
        return position + buffer.position();
    }

    /**
     * Sets the position of the reader in the file.
     *
     * @param position the new position of the reader in the file
     */
    public final void seek(long position) {
        // Moving the channel makes the next refill read from the new offset. Buffered bytes from
        // the old offset are discarded below.
        try {
            // update the file position
            channel.position(position);
        } catch (IOException e) {
            throw newIoError(e);
        }

        // ensure that the position fields are updated
        this.position = position;
        // With position and limit both 0, remaining() is 0, so the next read refills from the new
        // offset.
        this.buffer.position(0);
        this.buffer.limit(0);
    }

    /**
     * Indicates whether the reader has remaining data that can be read.
     *
     * @return true if data is remaining to be read
     */
    public final boolean hasRemaining() {
        // Compares the logical read offset, not the channel offset, against the current file size.
        // Bytes already buffered but unread still count as remaining.
        return (getPosition() < size());
    }

    /**
     * Returns the size of the underlying file.
     *
     * @return Size of the underlying file.
     * @throws IllegalStateException if unable to get the size of the underlying file
     */
    public final long size() {
        try {
            return channel.size();
        } catch (IOException e) {
            throw newIoError(e);
        }
    }

    public final File getFile() {
        return file;
    }

    /**
     * Creates a new exception for an invalid I/O operation.
     *
     * @param e the exception thrown by the channel
     * @return an exception describing the error to the user
     */
    private RuntimeException newIoError(IOException e) {
        final String message = String.format("'%s': unable to read", file);
        return new IllegalStateException(message, e);
    }

    @Override
    public final void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw newIoError(e);
        }
    }

    @Override
    public final String toString() {
        final String format = "BinaryFileReader{file='%s', pos=%d+%d, lim=%d, size=%d}";
        // This calls size(), so on a closed reader toString throws IllegalStateException.
        return String.format(format, file, position, buffer.position(), buffer.limit(), size());
    }
}
