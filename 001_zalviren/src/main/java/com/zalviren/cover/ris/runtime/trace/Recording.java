/*
 * Parses the control file that RecordingWriter produces: a magic number, a format version, two
 * timestamps, then length-prefixed UTF-8 strings. readHeader checks the file length, magic and
 * version in that order, throwing InvalidRecordingException through fail at the first mismatch,
 * and only then reads the fields into an immutable RecordingHeader.
 */
package com.zalviren.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.errors.InvalidRecordingException;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import lombok.SneakyThrows;

/** A recording, described by its control file. */
public class Recording {
    /** Recording control file. */
    public static final class RecordingHeader {
        /** The start time, expressed as epoch milliseconds. */
        public final long startTime;

        /** The end time, expressed as epoch milliseconds. */
        public final long endTime;

        /** The target Java type. */
        public final String target;

        /** The name of the host where the recording was made. */
        public final String host;

        /** The JVM name. */
        public final String javaName;

        /** The JVM version. */
        public final String javaVersion;

        /** The Cover version. */
        public final String coverVersion;

        /** The working directory of the JVM. */
        public final String workingDirectory;

        /** Class path used by the JVM. */
        private String classpath;

        /**
         * The parameter order matches the order of the strings in the file, with classpath read
         * between coverVersion and workingDirectory.
         */
        RecordingHeader(long startTime, long endTime, String target, String host, String javaName,
                String javaVersion, String coverVersion, String classpath,
                String workingDirectory) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.target = target;
            this.host = host;
            this.javaName = javaName;
            this.javaVersion = javaVersion;
            this.coverVersion = coverVersion;
            this.classpath = classpath;
            this.workingDirectory = workingDirectory;
        }

        @Override
        public final String toString() {
            // One more entry than there are separators, so a classpath with two separators counts
            // 3 entries.
            final long count = 1 + classpath.chars().filter(c -> c == File.pathSeparatorChar)
                    .count();

            // Duration is converted from milliseconds to seconds, so 2500 ms prints as 2.5s.
            return String.format("Recording made on host '%s', starting at '%s', "
                            + "%.1fs execution time, using '%s (%s)', version '%s', targeting '%s', "
                            + "%d classpath entries, cwd is '%s'",
                    host, new Date(startTime), (endTime - startTime) / 1_000f, javaName, javaVersion,
                    coverVersion, target, count, workingDirectory);
        }
    }

    public static RecordingHeader readHeader(Path path) throws InvalidRecordingException {
        // try-with-resources closes the channel even when fail throws.
        try (BinaryFileReader reader = new BinaryFileReader(path.toFile())) {
            final Path file = reader.getFile().toPath();
            // The minimum is the magic length plus the version long, 4 + 8 = 12 bytes.
            if (reader.size() < RecordingWriter.MAGIC.length + Long.BYTES) {
                fail(file, "file too short: %d bytes long but expected at least %d",
                        reader.size(), RecordingWriter.MAGIC.length + Long.BYTES);
            }

            // check that the file starts with the expected magic number
            final byte[] magic = new byte[RecordingWriter.MAGIC.length];
            reader.readBytes(magic);
            for (int i = 0; i < RecordingWriter.MAGIC.length; ++i) {
                // fail always throws, so the first differing byte ends the loop and the method.
                if (magic[i] == RecordingWriter.MAGIC[i]) {
                    continue;
                }

                String format = "this file is not a Cover Replay recording, invalid magic "
                        + "number: expected \"%s\" but found \"%s\"";
                fail(file, format, hexString(RecordingWriter.MAGIC), hexString(magic));
            }

            // Any version other than the writer's constant is rejected, since the field layout
            // after it may differ.
            final long version = reader.readLong();
            if (version != RecordingWriter.VERSION) {
                String format = "invalid trace version: trace recorded by a Replay"
                        + " agent incompatible with this version of Cover.";
                fail(file, format);
            }

            // Java evaluates arguments left to right, so the reads follow the file order: start,
            // end, then seven strings.
            return new RecordingHeader(reader.readLong(), reader.readLong(), reader.readString(),
                    reader.readString(), reader.readString(), reader.readString(),
                    reader.readString(), reader.readString(),
                    reader.readString());
        }
    }

    /**
     * SneakyThrows lets this helper throw the checked exception without declaring it.
     */
    @SneakyThrows
    private static void fail(Path file, String format, Object... args) {
        String message = String.format(format, args);
        throw new InvalidRecordingException(file, message);
    }

    private static String hexString(byte[] bytes) {
        // Each byte takes exactly four characters, such as \x0a, hence the capacity of length
        // times four.
        final StringBuilder builder = new StringBuilder(bytes.length << 2);
        for (byte b : bytes) {
            builder.append(String.format("\\x%02x", b));
        }
        return builder.toString();
    }
}
