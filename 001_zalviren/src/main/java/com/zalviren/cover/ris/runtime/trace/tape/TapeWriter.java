package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.shadow.ObjectId;
import com.zalviren.cover.ris.runtime.shadow.ShadowObject;
import com.zalviren.cover.ris.runtime.text.Logger2;
import com.zalviren.cover.ris.runtime.trace.InterruptSafeFile;

import java.lang.reflect.Array;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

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

  /** Set on a field assignment record: the member is a field and only its value follows. */
  public static final int FLAG_FIELD = 0x40;

  /** Set on a record of an invocation that ended by a throw; the value is the thrown object. */
  public static final int FLAG_THROWS = 0x80;

  /** Set on a record of a static member. */
  public static final int FLAG_STATIC = 0x20;

  /** Set on a record of a method returning void. */
  public static final int FLAG_VOID = 0x10;

  /** Arrays keep at most this many elements on the tape; the reader reads the count as a byte. */
  private static final int MAX_ARRAY_ELEMENTS = 255;

  /** Strings keep at most this many UTF-8 bytes; the reader reads the length as a short. */
  private static final int MAX_STRING_BYTES = Short.MAX_VALUE;

  /** Arrays nested deeper than this are written as object ids. */
  private static final int MAX_ARRAY_DEPTH = 2;

  private final boolean autoFlush; // When true, recycled buffers are written to the output

  /** The calling thread's buffer: a direct one while open, a dropped heap one once closed. */
  private volatile ThreadLocal<TapeEncoder> local;

  private final List<TapeEncoder> buffers; // List of all the allocated direct buffers

  private boolean closed;

  private final Object lock;

  private final int bufferSize;

  private final InterruptSafeFile output;

  public TapeWriter(Path path, boolean autoFlush) {
    this(path, autoFlush, BUFFER_SIZE);
  }

  private TapeWriter(Path path, boolean autoFlush, int bufferLimit) {
    this.local = new DirectBufferLocal();
    this.buffers = new ArrayList<TapeEncoder>();
    this.output = new InterruptSafeFile(path);
    this.closed = false;
    this.lock = new Object();
    this.autoFlush = autoFlush;
    this.bufferSize = BUFFER_SIZE;
  }

  @Override
  public final void close() {
    // A second close only logs and returns.
    synchronized (lock) {
      if (closed) {
        Logger2.trace("'%s': already closed, ignoring request to close", output.getPath());
        return;
      }

      local = new HeapBufferLocal();
    }

    // Buffers are flushed while closed is still false, so recycleBuffer writes them when autoFlush
    // is set. closed becomes true only after the output is closed.
    List<TapeEncoder> registered;
    synchronized (lock) {
      registered = new ArrayList<TapeEncoder>(buffers);
    }
    for(TapeEncoder buf : registered) {
      synchronized (buf) {
        this.recycleBuffer(buf.buffer);
      }
    }

    synchronized (lock) {
      output.close();
      closed = true;
    }
  }


  /**
   * Writes the record of an invocation: the flags, the thread, the values of the thread's sequence
   * clock when the invocation began and ended, the member, 'this' (null for a static member), the
   * returned or thrown value, and the arguments (none when null).
   */
  public final void writeRecord(int flags, int threadId, long begin, long end, int memberId,
      @Nullable Object thisObject, @Nullable Object value, @Nullable Object[] arguments) {
    TapeEncoder encoder = local.get();
    synchronized (encoder) {
      for (int attempt = 0; attempt < 2; attempt++) {
        ByteBuffer buffer = encoder.buffer;
        int start = buffer.position();
        try {
          writeHeader(buffer, flags & ~FLAG_FIELD, threadId, begin, end, memberId, thisObject);
          writeValue(buffer, value, 0);
          int count = arguments == null ? 0 : arguments.length;
          buffer.putShort((short) count);
          for (int i = 0; i < count; i++) {
            writeValue(buffer, arguments[i], 0);
          }
          return;
        } catch (BufferOverflowException e) {
          buffer.position(start);
          if (!makeRoom(buffer, start)) {
            return;
          }
        }
      }
    }
  }

  /** Writes the record of a field assignment: the target (null for a static field) and value. */
  public final void writeFieldRecord(int threadId, long sequence, int memberId,
      @Nullable Object target, @Nullable Object value) {
    TapeEncoder encoder = local.get();
    synchronized (encoder) {
      for (int attempt = 0; attempt < 2; attempt++) {
        ByteBuffer buffer = encoder.buffer;
        int start = buffer.position();
        try {
          writeHeader(buffer, FLAG_FIELD, threadId, sequence, sequence, memberId, target);
          writeValue(buffer, value, 0);
          return;
        } catch (BufferOverflowException e) {
          buffer.position(start);
          if (!makeRoom(buffer, start)) {
            return;
          }
        }
      }
    }
  }

  /**
   * Empties the buffer so that a record that did not fit can be written again; a record that does
   * not fit an empty buffer is dropped.
   */
  private boolean makeRoom(ByteBuffer buffer, int start) {
    if (start == 0) {
      Logger2.warn("tape: record larger than %d bytes dropped", buffer.capacity());
      return false;
    }
    recycleBuffer(buffer);
    return true;
  }

  private static void writeHeader(ByteBuffer buffer, int flags, int threadId, long begin, long end,
      int memberId, @Nullable Object thisObject) {
    buffer.put((byte) flags);
    buffer.putInt(threadId);
    buffer.putLong(begin);
    buffer.putLong(end);
    buffer.putInt(memberId);
    if (thisObject == null) {
      buffer.put((byte) 3);
    } else {
      buffer.put((byte) 4);
      buffer.putInt(objectId(thisObject));
    }
  }

  /** The id of an object on the tape: the identity hash of the object that a shadow stands for. */
  private static int objectId(Object value) {
    if (value instanceof ShadowObject) {
      return ((ShadowObject) value).identityHash;
    }
    if (value instanceof ObjectId) {
      return ((ObjectId) value).hashValue;
    }
    return System.identityHashCode(value);
  }

  /** Writes one value with its kind byte, as TapeFileReader reads it. */
  private static void writeValue(ByteBuffer buffer, @Nullable Object value, int depth) {
    if (value == null) {
      buffer.put((byte) 3);
    } else if (value instanceof Boolean) {
      buffer.put((byte) 5);
      buffer.put((byte) (((Boolean) value) ? 1 : 0));
    } else if (value instanceof Byte) {
      buffer.put((byte) 6);
      buffer.put((Byte) value);
    } else if (value instanceof Character) {
      buffer.put((byte) 7);
      buffer.putChar((Character) value);
    } else if (value instanceof Short) {
      buffer.put((byte) 8);
      buffer.putShort((Short) value);
    } else if (value instanceof Integer) {
      buffer.put((byte) 9);
      buffer.putInt((Integer) value);
    } else if (value instanceof Long) {
      buffer.put((byte) 10);
      buffer.putLong((Long) value);
    } else if (value instanceof Float) {
      buffer.put((byte) 11);
      buffer.putFloat((Float) value);
    } else if (value instanceof Double) {
      buffer.put((byte) 12);
      buffer.putDouble((Double) value);
    } else if (value instanceof String) {
      buffer.put((byte) 13);
      writeShortString(buffer, (String) value);
    } else if (value instanceof Class) {
      buffer.put((byte) 14);
      writeShortString(buffer, ((Class<?>) value).getName());
    } else if (value.getClass().isArray() && depth < MAX_ARRAY_DEPTH) {
      int length = Array.getLength(value);
      int count = Math.min(length, MAX_ARRAY_ELEMENTS);
      buffer.put((byte) 15);
      buffer.putInt(length);
      buffer.put((byte) count);
      for (int i = 0; i < count; i++) {
        writeValue(buffer, Array.get(value, i), depth + 1);
      }
    } else {
      buffer.put((byte) 4);
      buffer.putInt(objectId(value));
    }
  }

  /** A 16-bit byte length and the UTF-8 bytes, cut to at most MAX_STRING_BYTES. */
  private static void writeShortString(ByteBuffer buffer, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    int length = bytes.length;
    if (length > MAX_STRING_BYTES) {
      length = MAX_STRING_BYTES;
      // Do not cut a multi-byte character in two.
      while ((bytes[length] & 0xc0) == 0x80) {
        length--;
      }
    }
    buffer.putShort((short) length);
    buffer.put(bytes, 0, length);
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
