package com.zalviren.cover.ris.trace.print;

import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.commons.text.LazyFormat;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.ris.runtime.store.tape.TapeVisitor;

import org.slf4j.Logger;

/**
 * A {@link TapeVisitor} that keeps track of the read position to provide
 * reading feedback.
 */
public abstract class ProgressVisitor implements TapeVisitor {
    private static final Logger LOGGER = LogConfig.getLoggerFor(ProgressVisitor.class);
    private int lastPercent;

    /**
     * Total trace size in bytes.
     */
    protected long size;

    /**
     * Current trace file position in bytes.
     */
    protected long position;

    /**
     * Current number of records read by the trace file reader.
     */
    protected long recordCount;

    /**
     * A size of 0 is allowed, because progress divides by 1 in that case.
     */
    public void visitBegin(long recordSize) {
        this.size = recordSize;
    }

    public void visitProgress(long position, int recordCount) {
        this.position = position;
        this.recordCount = recordCount;

        // Computed as a float percentage truncated to an int. For example, position 512 of size
        // 1024 gives 50.
        int percent = (int)(100.0f * position / (size == 0 ? 1 : size));
        // Fires at each step of at least 5 points from the last report, and on every call at 100.
        if (percent - lastPercent >= 5 || percent == 100) {
            // 1048576 is 2^20 bytes per MiB. For example, 3145728 bytes shows as "3.0".
            Object[] progress = {percent, recordCount, LazyFormat.format("%.1f", position / 1048576f)};
            LOGGER.info("Reading trace: {}% ({} records, {} MiB)", progress);
            Watchdog.cancel();
            lastPercent = percent;
        }
    }
}
