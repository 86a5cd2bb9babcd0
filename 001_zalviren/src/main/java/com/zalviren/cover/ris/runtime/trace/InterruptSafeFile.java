package com.zalviren.cover.ris.runtime.trace;

import static com.zalviren.cover.ris.runtime.text.Logger2.debug;
import static com.zalviren.cover.ris.runtime.text.Logger2.trace;
import static com.zalviren.cover.ris.runtime.text.Logger2.warn;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

import com.zalviren.cover.ris.runtime.text.Computation;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import lombok.SneakyThrows;

/** Utility class that continues writing to a file when interruptions happen. */
public final class InterruptSafeFile implements AutoCloseable {
    /** File. */
    private final Path path;

    /** Used channel. */
    private FileChannel channel;

    /** Indicates where the file is being written. */
    private long position;

    /**
     * Creates a new interrupt-safe file.
     *
     * @param path the file to write
     */
    @SuppressWarnings("resource")
    @SneakyThrows
    public InterruptSafeFile(final Path path) {
        trace("'%s': file open for writing", path);
        this.path = path;
        // TRUNCATE_EXISTING discards any earlier content when the file is first opened.
        this.channel = FileChannel.open(path, CREATE, TRUNCATE_EXISTING, WRITE);
        this.position = 0;
    }

    /**
     * Runs the given computation, and retries if an interrupt closed the file.
     *
     * @param computation the computation to perform
     * @param <T> the type of value returned by the computation
     * @return the result of computation
     * @throws Exception if unable to complete computation
     */
    private <T> T runWithRetry(final Computation<T> computation) throws Exception {
        // An interrupt during channel I/O closes the channel and raises
        // ClosedByInterruptException. Only that exception leads to a retry.
        try {
            return computation.call();
        } catch (ClosedByInterruptException ignored) {
        }

        // Clears the interrupt flag. If it stayed set, the reopened channel would be closed again
        // at once. The finally block restores it for callers.
        boolean wasInterrupted = Thread.interrupted();
        // Reaching this point means an interrupt closed the file, and thus
        // we restart the operation after reopening its file handle.
        try {
            // Reopened without TRUNCATE_EXISTING so bytes already written are kept.
            this.channel = FileChannel.open(path, CREATE, WRITE);
            // position holds the offset after the last completed write, so the retry resumes
            // there.
            this.channel.position(position);
            // There is only one retry. A second interrupt propagates to the caller.
            return computation.call();
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Writes data from the given buffer using the given channel.
     *
     * @param buffer the data to write
     * @return the number of bytes written
     */
    public final int write(ByteBuffer buffer) {
        boolean issue = false;
        int written = 0;
        try {
            written =
                    runWithRetry(
                            () -> {
                                int count = channel.write(buffer);
                                // The offset is advanced only after a write returns, keeping
                                // position in step with what reached the file.
                                position += count;
                                return count;
                            });
        } catch (Exception e) {
            // file write error: only warn the user and close the file
            warn("error: '%s': unable to write: %s", path, e.getMessage());
            warn("== begin error ==");
            warn(e);
            warn("== end error ==");
            issue = true;
        }

        // A single channel.write call may leave bytes behind. Any leftover is treated as a
        // failure.
        if (buffer.hasRemaining()) {
            // incomplete write: warn the user and close file
            warn("'%s': incomplete write, %d bytes not written", path, buffer.remaining());
            issue = true;
        }

        if (issue) {
            warn("'%s': closing file in order to prevent further corruption", path);
            // After this close, later writes fail and are reported as warnings here rather than
            // thrown.
            close();
        }

        // The buffer is always cleared, even on failure, so callers can refill it. Unwritten bytes
        // are dropped.
        buffer.clear();
        return written;
    }

    /** Returns the path used by this channel. */
    public final Path getPath() {
        return path;
    }

    /** Returns the size of the file. */
    private long size() {
        try {
            return runWithRetry(() -> channel.size());
        } catch (Exception e) {
            debug("error: '%s': unable obtain file size", path);
            debug("== begin error ==");
            debug(e);
            debug("== end error ==");
            close();
        }
        // On failure the file has been closed and 0 is returned.
        return 0;
    }

    /** Returns the position of the file offset. */
    public final long getPosition() {
        try {
            return runWithRetry(
                    () -> {
                        // Refreshes the tracked offset from the channel's actual position.
                        this.position = channel.position();
                        return this.position;
                    });
        } catch (Exception e) {
            debug("error: '%s': unable obtain file offset", path);
            debug("== begin error ==");
            debug(e);
            debug("== end error ==");
            close();
        }
        return 0;
    }

    /** Closes the file. */
    @SuppressWarnings("StringConcatenationArgumentToLogCall")
    @Override
    public final void close() {
        try {
            long finalSize = runWithRetry(
                    () -> {
                        // The size is read before closing, because a closed channel can no longer
                        // report it.
                        long size = channel.size();
                        channel.close();
                        return size;
                    });
            trace("'%s': file closed, %d bytes", path, finalSize);
        } catch (Exception e) {
            debug("error: '%s': unable to close, ignoring error: %s", path, e.getMessage());
            debug("== begin error ==");
            debug(e);
            debug("== end error ==");
        }
    }

    @Override
    public final String toString() {
        // This calls getPosition and size, which close the file if either lookup fails.
        return "[file '" + path + "', offset " + getPosition() + ", size " + size() + ']';
    }
}
