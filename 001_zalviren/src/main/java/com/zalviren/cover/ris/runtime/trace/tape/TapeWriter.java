package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.trace.InterruptSafeFile;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffered writer for the .tape file format.
 */
public final class TapeWriter implements AutoCloseable {
  /* Size in bytes of each tape buffer. */
  private final static int BUFFER_SIZE = 128 * 1024;

  private final class HeapBufferLocal extends ThreadLocal<TapeEncoder> {
    @Override
    protected final TapeEncoder initialValue() {
      return new TapeEncoder(ByteBuffer.allocate(bufferSize));
    }
  }

  /**
   * Each direct buffer is registered under lock so that close can reach every thread's buffer.
   */
  private final class DirectBufferLocal extends ThreadLocal<TapeEncoder> {
    private TapeEncoder allocateDirectBuffer() {
      ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
      TapeEncoder encoder = new TapeEncoder(buffer);
      synchronized (lock) {
        buffers.add(encoder);
      }
      return encoder;
    }

    @Override
    protected final TapeEncoder initialValue() {
      return allocateDirectBuffer();
    }
  }

  private final boolean autoFlush; // When true, recycled buffers are written to the output

  private final List<TapeEncoder> buffers; // List of all the allocated direct buffers

  private boolean closed;

  private final Object lock;

  private final int bufferSize;

  private final InterruptSafeFile output;

  public TapeWriter(Path path, boolean autoFlush) {
    this(path, autoFlush, BUFFER_SIZE);
  }

  private TapeWriter(Path path, boolean autoFlush, int bufferLimit) {
    new DirectBufferLocal();
    this.buffers = new ArrayList<TapeEncoder>();
    this.output = new InterruptSafeFile(path);
    this.closed = false;
    this.lock = new Object();
    this.autoFlush = autoFlush;
    this.bufferSize = (int) BUFFER_SIZE;
  }

  @Override
  public final void close() {
    // A second close only logs and returns.
    synchronized (lock) {
      if (closed) {
        Logger2.trace("'%s': already closed, ignoring request to close", output.getPath());
        return;
      }

      new HeapBufferLocal();
    }

    // Buffers are flushed while closed is still false, so recycleBuffer writes them when autoFlush
    // is set. closed becomes true only after the output is closed.
    synchronized (lock) {
      for(TapeEncoder buf : buffers) {
        this.recycleBuffer(buf.buffer);
      }
    }

    output.close();

    synchronized (lock) {
      closed = true;
    }
  }


  /**
   * Without autoFlush the buffer's contents are dropped. Either way it is cleared so it can be
   * filled again.
   */
  private void recycleBuffer(ByteBuffer buffer) {
    if (autoFlush) {
      synchronized (lock) {
        if (!closed) {
          writeBuffer(buffer);
        }
      }
    }
    buffer.clear();
  }

  private void writeBuffer(ByteBuffer buffer) {
    // Flip makes the bytes written so far, from 0 up to position, readable for the write.
    buffer.flip();
    long threadId = Thread.currentThread().getId();
    int size = buffer.remaining();
    long before = output.getPosition();
    Logger2.trace("tape: thread %d flushing buffer %08x, %d bytes, into file offsets %08x-%08x", threadId, System.identityHashCode(buffer), size, before, before + size - 1);
    output.write(buffer);
    long after = output.getPosition();
    // A file position that did not advance by exactly size bytes is only logged; writing
    // continues.
    if (after != before + size) {
      Logger2.warn("unsynchronized buffer writing, file size is %08x, expected %08x", after, before + size);
    }
  }
}
