package com.zalviren.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.MemberKind;
import com.zalviren.cover.ris.runtime.TraceMember;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Utility class for retrieving {@code TraceMember} objects from the {@code members} file.
 *
 * <p>This class is not thread-safe.
 */
public final class MemberReader extends MappedFile implements Iterable<TraceMember> {
    /** Cache of the list of member kind values. */
    private static final MemberKind[] KINDS = MemberKind.values();

    /** Construction buffer. */
    private final byte[] nameBuffer;

    /**
     * Creates a new {@code MemberReader}.
     *
     * @param file the {@code members} file
     */
    MemberReader(File file) {
        super(file);
        // One 64 KiB scratch array is reused for every string, which is why this reader is not
        // thread-safe.
        this.nameBuffer = new byte[65536];
    }

    /**
     * Reads a length-prefixed UTF-8 string.
     *
     * @return a string from the members file
     */
    private String readString() {
        final int length = buffer.getInt();
        // Lengths above the scratch array size are rejected before copying.
        if (length > 65536) {
            throw new RuntimeException("String too long!");
        }

        // read the name from the buffer
        this.buffer.get(nameBuffer, 0, length);

        // return the read string
        return new String(nameBuffer, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Retrieves a single member.
     *
     * @return the requested member
     */
    private TraceMember readMember() {
        try {
            final int id = buffer.getInt();
            // The byte is a MemberKind ordinal, as MemberWriter writes m.kind.ordinal().
            // Reordering the enum changes how existing files decode.
            final MemberKind kind = KINDS[buffer.get()];
            // Internal names become binary names, for example java/lang/String becomes
            // java.lang.String.
            final String className = readString().replace('/', '.');
            final String methodName = readString();
            final String descriptor = readString();
            // Any non-zero byte means static. The writer only ever writes 1 or 0.
            final boolean isStatic = (buffer.get() != 0);
            return new TraceMember(id, kind, className, methodName, descriptor, isStatic);
        } catch (Exception e) {
            // Any decoding failure, such as a truncated record or an out-of-range kind, surfaces
            // as this single exception.
            throw new RuntimeException("Invalid file format");
        }
    }

    @Override
    public final Iterator<TraceMember> iterator() {
        return new Iterator<TraceMember>() {
            @Override
            public final boolean hasNext() {
                // Record order is id, kind, class name, method name, descriptor, static flag.
                return buffer.hasRemaining();
            }

            @Override
            public final TraceMember next() {
                return readMember();
            }
        };
    }
}
