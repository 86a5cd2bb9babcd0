package com.zalviren.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.ris.runtime.errors.InvalidRecordingException;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

import java.nio.file.Path;

/**
 * Object used to access Replay entries.
 *
 * <p>A Replay entry groups trace data in a directory, made of the following files:
 *
 * <ul>
 *   <li>The {@code tape} file;
 *   <li>The {@code members} file which describes each recorded member (class, name, descriptor,
 *       kind and static flag);
 *   <li>The {@code hits} file which holds hit counts per member;
 *   <li>The {@code control} file which holds the recording header.
 * </ul>
 */
public class RecordingDirectory implements Comparable {
    /** Root directory. */
    private final Path root;

    /**
     * Creates a new {@code RecordingDirectory}.
     *
     * @param root the root of the directory
     */
    public RecordingDirectory(Path root) {
        // getFileName() is null for a root such as "/". Such paths are rejected so every recording
        // lives in a named directory.
        if (root.getFileName() == null) {
            throw new IllegalArgumentException(
                    "Filename not found. Root directories are not permitted.");
        }
        this.root = root;
    }

    /** Gets the recording path. */
    public final Path getRoot() {
        return root;
    }

    /** Gets the path to the recording tape. */
    public final Path tapePath() {
        return root.resolve("tape");
    }

    /** Gets the path to the hits recording file. */
    public final Path hitsPath() {
        return root.resolve("hits");
    }

    /** Gets the path to the control file. */
    public final Path controlPath() {
        return root.resolve("control");
    }

    /** Creates a new {@code MemberWriter}. */
    public final MemberWriter createMemberWriter() {
        // The "members" name has no path accessor and appears here and in openMemberReader. Both
        // must stay the same.
        return new MemberWriter(root.resolve("members"));
    }

    /** Creates a new {@code TapeWriter}. */
    public final TapeWriter createTapeWriter() {
        // The tape file name matches tapePath(). RuntimeConfig.saveTrace is passed through to the
        // writer.
        return new TapeWriter(root.resolve("tape"), RuntimeConfig.saveTrace);
    }

    /** Creates a new {@code TapeFileReader}. */
    public final TapeFileReader openTape(TapeVisitor visitor) {
        return new TapeFileReader(tapePath().toFile(), visitor);
    }

    /** Creates a new {@code MemberReader}. */
    public final MemberReader openMemberReader() {
        // Same "members" file name as createMemberWriter.
        return new MemberReader(root.resolve("members").toFile());
    }

    /**
     * Parses and validates the control file. Bad content fails with InvalidRecordingException.
     */
    public final Recording.RecordingHeader readHeader() throws InvalidRecordingException {
        return Recording.readHeader(controlPath());
    }

    /** Opens this recording hits file. */
    public final HitsReader openHits() {
        return new HitsReader(hitsPath());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RecordingDirectory)) {
            return false;
        }
        // Equality compares root paths only. Path.equals does not resolve paths, so relative and
        // absolute forms of one directory differ.
        return root.equals(((RecordingDirectory) other).root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    @Override
    public String toString() {
        return root.toString();
    }

    @Override
    public int compareTo(Object obj) {
        // Raw Comparable: any argument that is not a RecordingDirectory throws ClassCastException.
        // Ordering follows the root path, consistent with equals.
        final RecordingDirectory other = (RecordingDirectory) obj;
        return root.compareTo(other.root);
    }
}
