/*
 * Prints a trace as text on standard output, one line per invocation or field write. print first
 * builds a TraceIndex so member ids resolve to names. It then lets a TapeFileReader drive
 * visitInvoke, visitPutField and visitEnd. Each line is assembled in one reused buffer:
 * printPrefix clears it and writes position, thread, clocks and flag codes, printTarget adds the
 * member, and the visit method appends values and prints it. Position, record count and size come
 * from the ProgressVisitor callbacks.
 */
package com.zalviren.cover.ris.trace.print;

import com.zalviren.cover.ris.runtime.MemberIdentifier;
import com.zalviren.cover.ris.runtime.MemberKind;
import com.zalviren.cover.ris.runtime.store.Trace;
import com.zalviren.cover.ris.runtime.store.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.store.tape.TapeObject;
import com.zalviren.cover.ris.runtime.store.tape.TapeValue;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

/**
 * Visitor that prints trace actions in text form.
 */
public class TracePrinter extends ProgressVisitor {
    private final PrintWriter out;
    /**
     * Shared across records; every visit method must begin with printPrefix, which clears it.
     */
    private final StringBuffer line;
    private TraceIndex index;

    /**
     * Uses the platform default charset, and auto-flush makes each println reach the output at
     * once.
     */
    public static void print(Trace trace) {
        OutputStreamWriter w = new OutputStreamWriter(System.out, Charset.defaultCharset());
        TraceIndex index = new TraceIndex(trace);
        try (TapeFileReader reader = trace.newTapeReader(new TracePrinter(w, index, true))) {
            reader.accept();
        }
    }

    /**
     * Initializes a new instance of {@link TracePrinter}.
     * @param out Writer that receives the generated text.
     */
    private TracePrinter(Writer out, TraceIndex index, boolean autoFlush) {
        this.out = new PrintWriter(out, autoFlush);
        this.line = new StringBuffer();
        this.index = index;
    }

    @Override
    public void visitEnd() {
        float KB = (float)position/1024;
        // Example: position 2048 with 10 records prints "00000800: *** end of trace: 10 records,
        // 2.0 KiB".
        out.printf("%08x: *** end of trace: %d records, %.1f KiB%n", position, recordCount, KB);
        out.flush();

        // Compares the last position reported through visitProgress with the size given to
        // visitBegin.
        assert position == size : "We should have read the entire file";
    }

    @Override
    public void visitInvoke(
            int threadIndex,
            long clock,
            long endClock,
            int invokeId,
            int invokeFlags,
            TapeValue receiver,
            @Nullable TapeObject object,
            TapeValue[] arguments) {
        MemberIdentifier member = index.getMember(invokeId);
        printPrefix(threadIndex, clock, endClock, member, invokeFlags);

        // With bit 0x80 set, the receiver is printed after ": throws" rather than as an assignment
        // target. Without it, a method line starts with "receiver = " and a constructor line with
        // "object = ". Other kinds and unknown members get no such prefix.
        boolean isReturn = (invokeFlags & 0x80) != 0;
        if (!isReturn && member != null) {
            if (member.kind == MemberKind.METHOD) {
                line.append(receiver);
                line.append(" = ");
            } else if (member.kind == MemberKind.CTOR) {
                line.append(object);
                line.append(" = ");
            }
        }

        printTarget(invokeId, member, object);

        // Arguments appear comma-separated in parentheses, for example "(1, 2)", or "()" when
        // there are none.
        line.append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i != 0) {
                line.append(", ");
            }
            line.append(arguments[i]);
        }

        line.append(')');
        if (isReturn) {
            line.append(": throws ");
            line.append(receiver);
        }

        out.println(line.toString());
    }

    @Override
    public void visitPutField(
            int threadIndex,
            long clock,
            long endClock,
            int invokeId,
            @Nullable TapeObject object,
            TapeValue value) {
        MemberIdentifier member = index.getMember(invokeId);
        // Field writes pass no flags, so both flag columns print '-'.
        printPrefix(threadIndex, clock, endClock, member, 0);

        printTarget(invokeId, member, object);
        line.append(" = ");
        line.append(value);

        out.println(line.toString());
    }

    /**
     * Starts a new output line with the common prefix: file position, thread,
     * clocks and member flags.
     * @param threadIndex Index of the execution thread.
     * @param clock Clock of the action.
     * @param endClock End clock of the action.
     * @param member Unified field or method identifier, or null if unknown.
     * @param invokeFlags The flags associated with this action, or 0 to show
     * that there are none.
     */
    private void printPrefix(
            int threadIndex,
            long clock,
            long endClock,
            @Nullable MemberIdentifier member,
            int invokeFlags) {
        // Without this reset the buffer would still hold the previous record's text.
        line.setLength(0);
        // Describe the member's general properties with one character at
        // a given position.
        char c;
        // Kind code is '?' for unknown, 'c' for class initializer or constructor, 'm' for method
        // and 'f' for field, upper-cased when static.
        if (member == null) {
            c = '?';
        } else {
            switch (member.kind) {
                case CLINIT:
                case CTOR:
                    c = 'c';
                    break;
                case METHOD:
                    c = 'm';
                    break;
                case FIELD:
                    c = 'f';
                    break;
                default:
                    throw new AssertionError("Unhandled case: " + member.kind);
            }

            if (member.isStatic) {
                // Upper-case to indicate it's static.
                c = Character.toUpperCase(c);
            }
        }

        // Example: position 0x1a0, thread 2, clock 15, endClock 40, a static method and flags 0x20
        // give "000001a0: t2/000000015 000000040 MA-  ".
        int s = (invokeFlags & 0x20) != 0 ? 'A' : '-';
        int f = (invokeFlags & 0x10) != 0 ? 'a' : '-';
        line.append(String.format("%08x: t%d/%09d %09d %c%c%c  ", position, threadIndex, clock, endClock, c, (char) s, (char) f));
    }

    private void printTarget(
            int invokeId,
            @Nullable MemberIdentifier member,
            @Nullable TapeObject receiver) {
        // Unknown ids print in hex, so id 255 becomes "<unknown-member-ff>".
        if (member == null) {
            line.append("<unknown-member-");
            line.append(Integer.toHexString(invokeId));
            line.append('>');
        } else {
            switch (member.kind) {
                case CLINIT:
                case METHOD:
                case FIELD:
                    // Static members are qualified by class name and instance members by the
                    // receiver object; constructors print only the class name.
                    if (member.isStatic) {
                        line.append(member.className);
                    } else {
                        line.append(receiver);
                    }

                    line.append('.');
                    line.append(member.name);
                    break;
                case CTOR:
                    line.append(member.className);
                    break;
                default:
                    throw new AssertionError("Unhandled case: " + member.kind);
            }
        }
    }
}
