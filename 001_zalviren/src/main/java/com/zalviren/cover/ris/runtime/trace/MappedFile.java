package com.zalviren.cover.ris.runtime.trace;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import lombok.SneakyThrows;

/** A memory-mapped file. */
public abstract class MappedFile implements AutoCloseable {
    /** The memory mapping. */
    protected MappedByteBuffer buffer;

    /**
     * Creates a new {@code MappedFile}.
     *
     * @param file the file to map
     */
    @SuppressWarnings("resource")
    @SneakyThrows
    public MappedFile(File file) {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        final FileChannel channel = raf.getChannel();

        // map the channel
        this.buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        // A mapping stays valid after its channel is closed, so the channel is not kept.
        channel.close();
    }

    @Override
    public void close() {
        // release the memory mapping:
        // * JVM mapped files cannot be unmapped explicitly
        // * The reference needs to be forgotten, and the GC allowed to run to release all
        //   references to the mapping
        buffer = null;
        // System.gc is only a request. The mapping is released whenever the collector reclaims the
        // buffer.
        System.gc();
    }
}
