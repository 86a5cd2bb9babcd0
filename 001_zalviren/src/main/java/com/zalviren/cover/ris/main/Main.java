/*
 * Runs one command-line command over a recorded trace. The trace root comes from the COVER_REC_DIR
 * environment variable, or from RuntimeConfig.DEFAULT_REC_DIR when that variable is unset. main
 * chooses the root and passes the first argument to run. run stores the root in a static field
 * that the helper methods read, so run must set it before they are called. Each command prints the
 * recording header first, then lists index members, writes the trace, dumps the Spring context
 * model, resolves the recorded methods or prints histograms.
 */
package com.zalviren.cover.ris.main;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.output.text.TraceIndex;
import com.zalviren.cover.ris.output.text.TraceWriter;
import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.errors.InvalidRecordingException;
import com.zalviren.cover.ris.runtime.errors.TapeFormatException;
import com.zalviren.cover.ris.runtime.trace.Recording;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.trace.SpringContextModel;

import java.io.IOException;
import java.lang.reflect.Executable;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Command-line tool for inspecting recorded traces. */
public class Main {
  /**
   * Set by run on each call and read by printRecordingHeader and printLoadedMethods instead of a
   * parameter; before run sets it, it is null and those helpers throw a NullPointerException.
   */
  private static TraceRoot traceStore;

  public static void main(String[] args) {
    // With no arguments the usage lines are printed and main returns without an explicit exit;
    // only args[0] is read and any further arguments are ignored.
    if (args.length == 0) {
      System.out.println("Usage: Main print-members");
      System.out.println("Usage: Main print-trace");
      System.out.println("Usage: Main print-trace-index");
      System.out.println("Usage: Main load-known-methods");
      System.out.println("Usage: Main print-trace-histogram");
      return;
    }

    String recDir = System.getenv("COVER_REC_DIR");
    Path root = recDir != null ? Paths.get(recDir) : RuntimeConfig.DEFAULT_REC_DIR;
    try {
      run(new TraceRoot(root), args[0]);
    } catch (IOException | InvalidRecordingException | TapeFormatException e) {
      // A missing or unreadable trace ends the tool with its message and status 1.
      System.err.println(e.getMessage());
      System.exit(1);
    }

    // Also reached after an unknown command, because run only prints a message for it, so the exit
    // status is 0 in that case too.
    System.out.println("Terminating normally");
    System.exit(0);
  }

  /** Runs one command over the trace selected in the trace root. */
  static void run(TraceRoot root, String command)
      throws IOException, InvalidRecordingException, TapeFormatException {
    traceStore = root;
    switch (command) {
      case "print-members":
        {
          printRecordingHeader();
          // Each command opens the selected trace again after printRecordingHeader has already
          // opened it to read the header.
          RecordingDirectory traceDir = traceStore.openSelectedTrace();
          TraceIndex index = new TraceIndex(traceDir);
          for (TraceMember member : index.entries()) {
            int hits = index.callCount(member.id);
            // kind is formatted through MemberKind.toString, so it appears in lower case, padded
            // to six characters, e.g. "ctor  ".
            System.out.printf(
                "idx %6d, kind %-6s, static %d, hits %d, class %-80s method %-40s descr %s%n",
                member.id,
                member.kind,
                member.isStatic ? 1 : 0,
                hits,
                member.className,
                member.methodName,
                member.descriptor);
          }
          int methodCount = index.methods().size();
          int fieldCount = index.fields().size();
          // Checked only when assertions are enabled; it requires every index entry to be counted
          // as exactly one method or one field, so the printed total equals the number of entries.
          assert methodCount + fieldCount == index.entries().size()
              : String.format(
                  "Expected methods + fields == memberMap.members().size() but methods = %d and "
                      + "fields = %d and memberMap.members().size() = %d",
                  methodCount, fieldCount, index.entries().size());
          System.out.printf(
              "Total: %d members, %d fields, %d methods%n",
              methodCount + fieldCount, fieldCount, methodCount);
        }
        break;

      case "print-trace":
        {
          printRecordingHeader();
          RecordingDirectory traceDir = traceStore.openSelectedTrace();
          TraceWriter.write(traceDir);
        }
        break;

      case "print-trace-index":
        {
          printRecordingHeader();
          RecordingDirectory traceDir = traceStore.openSelectedTrace();
          SpringContextModel index = SpringContextModel.load(traceDir.getRoot());
          index.dump();
        }
        break;

      case "load-known-methods":
        printRecordingHeader();
        printLoadedMethods();
        break;

      case "print-trace-histogram":
        {
          printRecordingHeader();
          RecordingDirectory traceDir = traceStore.openSelectedTrace();
          TraceIndex index = new TraceIndex(traceDir);
          // The histogram is passed to openTape as the receiver of the tape's callbacks while
          // readTape runs; try-with-resources closes the reader whether reading ends normally or
          // with an exception.
          try (TapeFileReader reader = traceDir.openTape(new TraceHistogram(index))) {
            reader.readTape();
          }
        }
        break;

      default:
        System.out.println("Invalid command: " + command);
    }
  }

  /**
   * Opens the selected trace only to read and print its header; the directory object is not kept.
   */
  private static void printRecordingHeader() throws IOException, InvalidRecordingException {
    RecordingDirectory recording = traceStore.openSelectedTrace();
    Recording.RecordingHeader header = recording.readHeader();
    System.out.println(header);
  }

  private static void printLoadedMethods() throws IOException {
    RecordingDirectory recording = traceStore.openSelectedTrace();
    SpringContextModel trace = SpringContextModel.load(recording.getRoot());
    ClassLoader classLoader = trace.getClassLoader();
    for (MethodSignature method : trace.getMethods()) {
      // Each method is resolved in its own try block, so a method that cannot be loaded prints its
      // message and stack trace and the loop goes on to the next one.
      try {
        Executable executable = method.resolve(classLoader);
        System.out.printf("method     '%s'\n", method.toSignatureString());
        System.out.printf("executable '%s'\n", executable);
        System.out.printf("\n");
      } catch (Exception e) {
        System.out.printf("Unable to load method: %s\n", e.getMessage());
        e.printStackTrace();
      }
    }
  }
}
