package com.zalviren.cover.ris.output.text;

import com.zalviren.cover.ris.runtime.MemberKind;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.errors.TapeFormatException;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectIdRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

/** Prints the records of a trace's tape in text form, one line a record. */
public class TraceWriter extends ProgressTracker {
  private final PrintWriter out;
  private final StringBuilder line;
  private final TraceIndex index;

  /** Prints the trace to standard output, in the platform's default charset. */
  public static void write(RecordingDirectory trace) throws IOException, TapeFormatException {
    write(trace, new OutputStreamWriter(System.out, Charset.defaultCharset()));
  }

  /** Prints the trace to the writer, which is flushed but stays open. */
  public static void write(RecordingDirectory trace, Writer out)
      throws IOException, TapeFormatException {
    TraceIndex index = new TraceIndex(trace);
    try (TapeFileReader reader = trace.openTape(new TraceWriter(out, index))) {
      reader.readTape();
    }
  }

  private TraceWriter(Writer out, TraceIndex index) {
    this.out = new PrintWriter(out, true);
    this.line = new StringBuilder();
    this.index = index;
  }

  @Override
  public void onFinish() {
    // For example, 2048 bytes gives 2.0 KiB.
    out.printf("%08x: *** end of trace: %d records, %.1f KiB%n", position, recordCount,
        position / 1024f);
    out.flush();
  }

  @Override
  public void onMethodInvocation(int threadId, long sequenceNumber, long endSequence,
      int memberId, int flags, TapeValue returned, @Nullable ObjectIdRecord target,
      TapeValue[] arguments) {
    // Null for an id that the members file does not name; placeholders are printed then.
    TraceMember member = index.entry(memberId);
    printPrefix(threadId, sequenceNumber, endSequence, member, flags);

    // With FLAG_THROWS the value is what the invocation threw, printed after ": throws".
    boolean throwing = (flags & TapeWriter.FLAG_THROWS) != 0;
    if (!throwing && member != null) {
      if (member.kind == MemberKind.METHOD) {
        line.append(returned).append(" = ");
      } else if (member.kind == MemberKind.CTOR) {
        line.append(target).append(" = ");
      }
    }

    printTarget(memberId, member, target);

    line.append('(');
    for (int i = 0; i < arguments.length; i++) {
      if (i != 0) {
        line.append(", ");
      }
      line.append(arguments[i]);
    }
    line.append(')');
    if (throwing) {
      line.append(": throws ").append(returned);
    }
    out.println(line);
  }

  @Override
  public void onFieldAssignment(int threadId, long sequenceNumber, long endSequence, int fieldId,
      @Nullable ObjectIdRecord target, TapeValue value) {
    TraceMember member = index.entry(fieldId);
    // Field assignments carry no flags, so both flag columns print '-'.
    printPrefix(threadId, sequenceNumber, endSequence, member, 0);
    printTarget(fieldId, member, target);
    line.append(" = ").append(value);
    out.println(line);
  }

  /**
   * Starts a line with the tape position, the thread, the two clocks, the kind of member (upper
   * case when static) and the flag columns: 'A' for bit 0x20, 'a' for bit 0x10.
   */
  private void printPrefix(int threadId, long sequenceNumber, long endSequence,
      @Nullable TraceMember member, int flags) {
    line.setLength(0);
    char kind;
    if (member == null) {
      kind = '?';
    } else {
      switch (member.kind) {
        case CLINIT:
        case CTOR:
          kind = 'c';
          break;
        case METHOD:
          kind = 'm';
          break;
        case FIELD:
          kind = 'f';
          break;
        default:
          throw new AssertionError("Unhandled case: " + member.kind);
      }
      if (member.isStatic) {
        kind = Character.toUpperCase(kind);
      }
    }
    char staticFlag = (flags & TapeWriter.FLAG_STATIC) != 0 ? 'A' : '-';
    char voidFlag = (flags & TapeWriter.FLAG_VOID) != 0 ? 'a' : '-';
    line.append(String.format("%08x: t%d/%09d %09d %c%c%c  ", position, threadId, sequenceNumber,
        endSequence, kind, staticFlag, voidFlag));
  }

  private void printTarget(int memberId, @Nullable TraceMember member,
      @Nullable ObjectIdRecord target) {
    if (member == null) {
      // For example, id 255 prints "<unknown-member-ff>".
      line.append("<unknown-member-").append(Integer.toHexString(memberId)).append('>');
      return;
    }
    switch (member.kind) {
      case CLINIT:
      case METHOD:
      case FIELD:
        // Static members are qualified by their class, instance members by 'this'.
        line.append(member.isStatic ? member.className : String.valueOf(target));
        line.append('.').append(member.methodName);
        break;
      case CTOR:
        // The made object was printed before " = ".
        line.append(member.className);
        break;
      default:
        throw new AssertionError("Unhandled case: " + member.kind);
    }
  }
}
