package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.errors.TapeFormatException;
import com.zalviren.cover.ris.runtime.trace.BinaryFileReader;

import java.io.File;
import java.nio.BufferUnderflowException;

/**
 * Reader for .tape files. Processes file structure and decodes records into instances of {@link
 * TapeValue}.
 */
public class TapeFileReader implements AutoCloseable {
  private final BinaryFileReader reader;
  private final TapeVisitor visitor; // Processes the records
  private int recordIndex;

  static {
    // -128 read as an unsigned byte is 128, which is the 0x80 flag bit. These checks run only when
    // assertions are enabled.
    assert 128 == Byte.toUnsignedInt((byte) -128) :
        String.format("Expected equal values but TapeVisitor.FLAG_THROWS = %d and Byte.toUnsignedInt(StoreFlags.FLAG_THROWS) = %d", 128, Byte.toUnsignedInt((byte) -128));
    assert 32 == Byte.toUnsignedInt((byte) 32) :
        String.format("Expected equal values but TapeVisitor.FLAG_ACT = %d and Byte.toUnsignedInt(StoreFlags.FLAG_ACT) = %d", 32, Byte.toUnsignedInt((byte) 32));
    assert 16 == Byte.toUnsignedInt((byte) 16) :
        String.format("Expected equal values but TapeVisitor.FLAG_ARRANGE = %d and Byte.toUnsignedInt(StoreFlags.FLAG_ARRANGE) = %d", 16, Byte.toUnsignedInt((byte) 16));
  }

  public TapeFileReader(File file, TapeVisitor visitor) {
    this(new BinaryFileReader(file), visitor);
  }

  private TapeFileReader(BinaryFileReader reader, TapeVisitor visitor) {
    this.reader = reader;
    this.visitor = visitor;
    this.recordIndex = 0;
  }

  /**
   * Processes the tape contents. Records are processed sequentially as they appear in the file.
   */
  public final void readTape() throws TapeFormatException {
    // recordIndex only grows inside this method, so a second call after any record fails this
    // check.
    assert recordIndex == 0 : "Instances of TapeFileReader cannot be reused";
    visitor.begin(reader.size());
    while (reader.hasRemaining()) {
      // Called before every record and once more after the last. Three records give calls with 0,
      // 1, 2 and 3.
      visitor.visitEntry(reader.getPosition(), recordIndex);
      try {
        // A short file surfaces as BufferUnderflowException. Any other exception, including a
        // TapeFormatException raised inside, is re-raised with an "Invalid record: " prefix and
        // the current index and position.
        readRecord();
      } catch (BufferUnderflowException ignored) {
        fail("Truncated file");
      } catch (Exception e) {
        fail("Invalid record: %s", e.getMessage());
      }
      ++recordIndex;
    }
    visitor.visitEntry(reader.getPosition(), recordIndex);
    visitor.finish();
  }

  /**
   * Raises a {@link TapeFormatException} carrying the current record index, position and tape size.
   */
  private void fail(String format, Object... args) throws TapeFormatException {
    String message = String.format(format, args);
    throw new TapeFormatException(message, recordIndex, reader.getPosition(), reader.size());
  }

  /**
   * Reads a record at the current stream position, decoding and passing on the record to our visitor.
   */
  private void readRecord() throws TapeFormatException {
    // Fixed 25-byte header: 1 flag byte, a 4-byte thread id, two 8-byte times and a 4-byte
    // member id.
    byte flags = reader.readByte();
    int threadId = reader.readInt();
    long timeBegin = reader.readLong();
    long timeEnd = reader.readLong();
    int memberId = reader.readInt();

    byte thisHeader = reader.readByte();
    ObjectIdRecord thisObject = null;
    // 'this' is either 4 followed by an int object id, or 3 for a static call.
    if (thisHeader == 4) {
      thisObject = new ObjectIdRecord(reader.readInt());
    } else if (thisHeader != 3) {
      fail("Invalid record: 'this' reference expected to be OID or null, but found header: %#02x", thisHeader);
      // fail always throws; this line only satisfies the compiler's flow analysis.
      throw new AssertionError("Unreachable line");
    }

    // When bit 0x40 is set, only the assigned value follows, with no return value or arguments.
    if ((flags & TapeWriter.FLAG_FIELD) != 0) {
      //field record
      TapeValue value = readValue();
      visitor.visitFieldRecord(threadId, timeBegin, timeEnd, memberId, thisObject, value);
    } else {
      // normal record, which has a returning and arguments
      TapeValue returning = readValue();
      // The count is a signed short. A negative value makes the array allocation throw, and that
      // is reported as an invalid record.
      int argCount = reader.readShort();
      TapeValue[] arguments = new TapeValue[argCount];
      for (int i = 0; i < argCount; ++i) {
        arguments[i] = readValue();
      }
      // Clears bit 0x40 and the low four bits, e.g. flags 0x35 reach the visitor as 0x30.
      visitor.visitRecord(threadId, timeBegin, timeEnd, memberId, flags & ~0x4f, returning, thisObject, arguments);
    }
  }

  private TapeValue readValue() throws TapeFormatException {
    // The null (3) and object id (4) tags are the same values used for the 'this' header.
    byte header = reader.readByte();
    Object value;
    switch (header) {
      case 3: // null
        return ObjectRecord.NULL_VALUE;
      case 4: // object id
        return new ObjectIdRecord(reader.readInt());
      case 5: // boolean
        return new ObjectRecord(reader.readByte() != 0);
      case 6: // byte
        return new ObjectRecord(reader.readByte());
      case 7: // char
        return new ObjectRecord(reader.readChar());
      case 8: // short
        return new ObjectRecord(reader.readShort());
      case 9: // int
        return new ObjectRecord(reader.readInt());
      case 10: // long
        return new ObjectRecord(reader.readLong());
      case 11: // float
        return new ObjectRecord(reader.readFloat());
      case 12: // double
        return new ObjectRecord(reader.readDouble());
      case 13: // string
        value = reader.readShortString();
        break;
      case 14: // class reference
        return new ClassRecord(reader.readShortString());
      case 15: // array
        return readArray();
      default:
        assert reader.getPosition() >= 2 : String.format("Expected reader position >= 2 but got %d", reader.getPosition());
        reader.seek(reader.getPosition() - 2);
        fail("Invalid record: kind %#02x", header);
        throw new AssertionError("Unreachable line");
    }
    return new ObjectRecord(value);
  }

  private ArrayRecord readArray() throws TapeFormatException {
    int trueLength = reader.readInt();
    // The element count is one unsigned byte, so at most 255 elements are stored. trueLength
    // carries the real length.
    int elementCount = Byte.toUnsignedInt(reader.readByte());
    TapeValue[] elements = new TapeValue[elementCount];
    for (int i = 0; i < elementCount; ++i) {
      // Nested arrays recurse through readValue.
      elements[i] = readValue();
    }
    return new ArrayRecord(trueLength, elements);
  }

  @Override
  public void close() {
    reader.close();
  }
}
