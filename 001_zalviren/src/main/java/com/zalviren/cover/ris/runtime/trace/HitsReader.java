package com.zalviren.cover.ris.runtime.trace;

import java.nio.file.Path;
import java.util.Iterator;

/** An object allowing to read the {@code hits} file. */
public final class HitsReader extends MappedFile implements Iterable<HitsReader.Hit> {

    /** A hit. */
    public static final class Hit {
        /** The index of the member to which the hit is attached. */
        public final int index;

        /** The hit count. */
        public final int count;

        /**
         * Creates a new hit.
         *
         * @param index the member index
         * @param count the hit count
         */
        public Hit(int index, int count) {
            this.index = index;
            this.count = count;
        }
    }

    /**
     * Creates a new {@code HitsReader}.
     *
     * @param file the file to read
     */
    HitsReader(Path file) {
        super(file.toFile());
    }

    @Override
    public final Iterator<Hit> iterator() {
        return new Iterator<Hit>() {
            @Override
            public final boolean hasNext() {
                // Each hit is 8 bytes, as HitWriter writes it: an int member index, then an int
                // count.
                return buffer.hasRemaining();
            }

            @Override
            public final Hit next() {
                // All iterators share the mapped buffer's position, so a second iterator continues
                // where the previous one stopped instead of restarting.
                int index = buffer.getInt();
                int count = buffer.getInt();
                return new Hit(index, count);
            }
        };
    }
}
