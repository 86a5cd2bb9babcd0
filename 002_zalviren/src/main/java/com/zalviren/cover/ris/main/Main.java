/*
 * Command-line entry point that finds the trace repository and runs one subcommand against its
 * selected trace. The repository root comes from the COVER_REC_DIR environment variable or the
 * agent's default path. It is stored in a static field that the helper methods read, so main sets
 * it before calling any of them. Each recognized command first prints the trace's control data and
 * then prints members, the tape contents, the index, loaded methods, or a histogram built by
 * HistogramVisitor. After the command the process exits with status 0.
 */
package com.zalviren.cover.ris.main;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.invocation.NullValue;
import com.zalviren.cover.ris.runtime.AgentSettings;
import com.zalviren.cover.ris.runtime.MemberIdentifier;
import com.zalviren.cover.ris.runtime.store.ControlFileReader;
import com.zalviren.cover.ris.runtime.store.Trace;
import com.zalviren.cover.ris.runtime.store.TraceRepository;
import com.zalviren.cover.ris.runtime.store.tape.TapeFileReader;
import com.zalviren.cover.ris.trace.print.TraceIndex;
import com.zalviren.cover.ris.trace.print.TracePrinter;

import java.lang.reflect.Executable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

/**
 * Command-line tool that prints information about recorded traces.
 */
public class Main {

  /**
   * Set once in main, and it must be set before printMembers, printControl or loadKnownMethods
   * runs.
   */
  private static TraceRepository repository;

  public static void main(String[] args) {
    // With no arguments only the usage text is printed, and no repository is opened.
    if (args.length == 0) {
      System.out.println("Usage: Main instrument [PATH]...");
      System.out.println("Usage: Main print-method-ids");
      System.out.println("Usage: Main print-trace");
      System.out.println("Usage: Main print-trace-index");
      System.out.println("Usage: Main load-known-methods");
      System.out.println("Usage: Main print-trace-histogram");
      return;
    }

    String path = System.getenv("COVER_REC_DIR");
    Path rootDirectoryPath = path != null ? Paths.get(path) : AgentSettings.DEFAULT_ROOT_DIRECTORY_PATH;
    repository = new TraceRepository(rootDirectoryPath);

    // An unknown command prints a message but still reaches the normal termination below.
    switch (args[0]) {
      case "print-members":
        printControl();
        printMembers();
        break;
      case "print-trace":
        printControl();
        Trace selectedTrace = repository.getSelectedTrace();
        TracePrinter.print(selectedTrace);
        break;
      case "print-trace-index":
        printControl();
        selectedTrace = repository.getSelectedTrace();
        NullValue repo = NullValue.open(selectedTrace.getPath());
        repo.printIndex();
        break;
      case "load-known-methods":
        printControl();
        loadKnownMethods();
        break;
      case "print-trace-histogram":
        printControl();
        selectedTrace = repository.getSelectedTrace();
        TraceIndex tracer = new TraceIndex(selectedTrace);
        // The reader drives the visitor's callbacks during accept, and try-with-resources closes
        // the tape afterwards even if reading throws.
        try (TapeFileReader tapeReader = selectedTrace.newTapeReader(new HistogramVisitor(tracer))) {
          tapeReader.accept();
        }
        break;
      default:
        System.out.println("Invalid command: " + args[0]);
        break;
    }
    System.out.println("Terminating normally");
    // Exiting explicitly ends the JVM with status 0 even if non-daemon threads remain.
    System.exit(0);
  }

  private static void printMembers() {
    Trace selectedTrace = repository.getSelectedTrace();
    TraceIndex memberMap = new TraceIndex(selectedTrace);

    Collection<MemberIdentifier> members = memberMap.getMembers();
    for (MemberIdentifier identifier : members) {
      // The hit count is looked up in the index by this member's index.
      int callCount = memberMap.getHitCount(identifier.index);
      System.out.printf(
          "idx %6d, kind %-6s, static %d, hits %d, class %-80s method %-40s descr %s%n",
          identifier.index,
          identifier.kind,
          identifier.isStatic ? 1 : 0, // Display boolean as 1 for true and 0 for false.
          callCount,
          identifier.className,
          identifier.name,
          identifier.descriptor);
    }
    int methodCount = memberMap.getMethods().size();
    int fieldCount = memberMap.getFields().size();

    // With assertions enabled, this checks that fields and methods together account for every
    // member.
    assert methodCount + fieldCount == memberMap.getMembers().size() :
        String.format(
            "Expected methods + fields == memberMap.members().size() "
                + "but methods = %d and fields = %d and memberMap.members().size() = %d",
            methodCount, fieldCount, memberMap.getMembers().size());

    System.out.printf(
        "Total: %d members, %d fields, %d methods%n",
        methodCount + fieldCount,
        fieldCount,
        methodCount);
  }

  private static void printControl() {
    Trace selectedTrace = repository.getSelectedTrace();
    // The control record is printed through its toString.
    ControlFileReader.Control control = selectedTrace.newControlReader();
    System.out.println(control);
  }

  private static void loadKnownMethods() {
    Trace tr = repository.getSelectedTrace();
    NullValue repo = NullValue.open(tr.getPath());
    // Methods are resolved through the repository's own class loader.
    ClassLoader loader = repo.getClassLoader();

    // A method that fails to load is reported with its stack trace, and the loop continues with
    // the next one.
    for (Member methodResource : repo.getMethods()) {
      try {
        Executable method = methodResource.toExecutable(loader);
        System.out.printf("method     '%s'\n", methodResource.toReadableString());
        System.out.printf("executable '%s'\n", method);
        System.out.printf("\n");
      } catch (Exception e) {
        System.out.printf("Unable to load method: %s\n", e.getMessage());
        e.printStackTrace();
      }
    }
  }
}
