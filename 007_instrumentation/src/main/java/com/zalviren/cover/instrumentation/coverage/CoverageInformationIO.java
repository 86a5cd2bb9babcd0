/*
 * Turns collected coverage into text and back. The line form gives one "signature:index" or
 * "signature:start-end" string per covered range. The JSON form is an object keyed by class name,
 * whose arrays hold one record per method with its covered ranges. Both writers walk classes, then
 * the methods in each class, then each method's ranges, all through the CoverageInformation
 * interface. The reader rebuilds a map-backed CoverageInformation from that JSON. Checked
 * IOExceptions are rethrown without being declared, so callers need no throws clause.
 */
package com.zalviren.cover.instrumentation.coverage;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utilities for converting CoverageInformation objects to and from various
 * interchange formats.
 */
public class CoverageInformationIO {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private CoverageInformationIO() {}

    /**
     * Used only to create streaming JSON readers and writers, and shared by every call.
     */
    private static final Gson gson = new Gson();

    /**
     * Gives one string per covered range; a range with equal start and end drops the dash. For
     * example, range 7-7 of "A.f:()V" gives "A.f:()V:7", and range 0-4 gives "A.f:()V:0-4". The
     * result of getMethodCoverage is used directly, so id is expected to have coverage.
     */
    public static List<String> formatCoverageInformation(AgentMethodIdentifier id, CoverageInformation coverage) {
        return coverage.getMethodCoverage(id).getCoveredRanges().stream()
                .map(range -> {
                    if (range.getStart() == range.getEnd()) {
                        return String.format("%s:%d", id.toJbmcSignature(), range.getStart());
                    } else {
                        return String.format("%s:%d-%d", id.toJbmcSignature(), range.getStart(), range.getEnd());
                    }
                })
                .collect(Collectors.toList());
    }
    /**
     * Lines come out in the iteration order of the class and method sets, which depends on the set
     * implementations behind the interface.
     */
    public static List<String> formatAllCoverageInformation(CoverageInformation coverage) {
        return coverage.getCoveredClasses().stream()
                .flatMap(className -> coverage.getCoveredMethodsInClass(className).stream())
                .flatMap(id -> formatCoverageInformation(id, coverage).stream())
                .collect(Collectors.toList());
    }

    /**
     * Writes coverage information in JSON format. The resulting document has the
     * form
     * <pre>
     * {
     *     // The name of a JVM class.
     *     "org.example.JsonExample": [
     *         {
     *             // The name of a member method of this class.
     *             "method": "foo",
     *
     *             // JVM bytecode descriptor of this method.
     *             "descriptor": "(II)I",
     *
     *             // The largest bytecode index in this method
     *             "lastBytecode": 12,
     *
     *             // Each range is a pair `[start, end]` of bytecode indices.
     *             // All bytecode indices between start and end are considered
     *             // covered.
     *             "coveredRanges": [
     *                 [0, 4], [9, 10], [12, 12]
     *             ]
     *         },
     *         {...},
     *         ...
     *     ],
     *     "org.example.OtherClass": [ ... ]
     * }
     * </pre>
     * I/O errors are rethrown unchecked.
     */
    public static void toJSON(CoverageInformation coverageInfo, Writer out) {
        // Leaving this block closes the JsonWriter, which also closes the given Writer.
        try (JsonWriter json = gson.newJsonWriter(out)) {
            json.beginObject();
            for (String className: coverageInfo.getCoveredClasses()) {
                json.name(className);
                json.beginArray();
                for (AgentMethodIdentifier id: coverageInfo.getCoveredMethodsInClass(className)) {
                    json.beginObject();
                    json.name("method").value(id.methodName);
                    json.name("descriptor").value(id.descriptor);
                    CoveredBytecodeRanges coveredRanges = coverageInfo.getMethodCoverage(id);
                    // fromJSON treats -1 as a missing value and rejects the record.
                    json.name("lastBytecode").value(coveredRanges.getMaximumBytecodeIndex());
                    json.name("coveredRanges");
                    json.beginArray();
                    for (BytecodeRange range : coveredRanges.getCoveredRanges()) {
                        // Each range is written as a two-element array of its inclusive bounds, so
                        // range 12-12 becomes [12, 12].
                        json.beginArray()
                                .value(range.getStart())
                                .value(range.getEnd())
                                .endArray();
                    }
                    json.endArray();
                    json.endObject();
                }
                json.endArray();
            }
            json.endObject();
            json.flush();
        } catch (IOException e) {
            // sneakyThrow throws by itself; the throw keyword only lets the compiler see that this
            // path ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses JSON coverage information written by
     * {@link #toJSON(CoverageInformation, Writer)}.
     * I/O and parse errors are rethrown unchecked as {@link IOException}.
     */
    public static CoverageInformation fromJSON(Reader in) {
        try {
            // The inner try turns the IllegalStateException that JsonReader raises on an
            // unexpected token, such as beginArray on a string, into an IOException. The outer
            // catch then rethrows that IOException unchecked.
            try (JsonReader json = gson.newJsonReader(in)) {
                Map<AgentMethodIdentifier, CoveredBytecodeRanges> coveredMethods = new HashMap<>();
                json.beginObject();
                while (json.hasNext()) {
                    String className = json.nextName();
                    json.beginArray();
                    while (json.hasNext()) {
                        String methodName = null;
                        String descriptor = null;
                        // -1 marks "not seen yet". Keys may come in any order, and unknown keys
                        // are skipped by the default case.
                        int lastBytecodeIndex = -1;
                        List<BytecodeRange> coveredRanges = new ArrayList<>();
                        json.beginObject();
                        while (json.hasNext()) {
                            switch (json.nextName()) {
                                case "method":
                                    methodName = json.nextString();
                                    break;
                                case "descriptor":
                                    descriptor = json.nextString();
                                    break;
                                case "lastBytecode":
                                    lastBytecodeIndex = json.nextInt();
                                    break;
                                case "coveredRanges":
                                    json.beginArray();
                                    while (json.hasNext()) {
                                        json.beginArray();
                                        int start  = json.nextInt();
                                        int end = json.nextInt();
                                        // Checked here because the BytecodeRange constructor only
                                        // asserts start <= end, which does nothing when assertions
                                        // are disabled.
                                        if (start > end) {
                                            throw new IOException(String.format("Illegal bytecode range: start %d > end %d", start, end));
                                        }
                                        // Fails if a range array holds more than two values,
                                        // because the next token is not the end of the array.
                                        json.endArray();
                                        coveredRanges.add(new BytecodeRange(start, end));
                                    }
                                    json.endArray();
                                    break;
                                default:
                                    json.skipValue();
                                    break;
                            }
                        }
                        json.endObject();
                        // A record needs a method, a descriptor, a lastBytecode value and at least
                        // one range; an empty coveredRanges array is rejected.
                        if (methodName == null || descriptor == null || lastBytecodeIndex == -1 || coveredRanges.isEmpty()) {
                            throw new IOException("Bad coverage information");
                        }
                        // If the same class, method and descriptor appear twice, the later record
                        // replaces the earlier one.
                        coveredMethods.put(
                                new AgentMethodIdentifier(className, methodName, descriptor),
                                new CoveredBytecodeRanges(lastBytecodeIndex, coveredRanges));
                    }
                    json.endArray();
                }
                return new MapBackedCoverageInformation(coveredMethods);
            } catch (IllegalStateException e) {
                throw new IOException("Cannot parse input", e);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
