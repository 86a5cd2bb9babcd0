package com.zalviren.cover.support.output;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

public class OutputCapture implements OutputCaptureHandle {
    /**
     * A list of all lines captured from both stdout and stderr
     */
    private final List<String> capturedLines = new ArrayList<>();

    private final PrintStream originalOut;
    private final PrintStream originalErr;

    public OutputCapture() {
        // Save the PrintStream's that were installed when this capture was created
        originalOut = System.out;
        // Both originals must be saved before the setOut and setErr calls below. Otherwise close
        // would reinstall the capturing streams.
        originalErr = System.err;

        // Replace stdout and stderr with our own LineLogStreams, which use this capture object to store all lines
        System.setOut(new PrintStream(new LineLogStream("out")));
        System.setErr(new PrintStream(new LineLogStream("err")));
    }

    /**
     * Stop all current capturing, and restore the PrintStream's that were replaced.
     */
    public void close() {
        // Restores the streams seen at construction, not whatever is installed now, so nested
        // captures must be closed in reverse order. Text after the last '\n' is still in its
        // buffer and is never logged.
        System.setOut(originalOut);
        System.setErr(originalErr);

        // Write all captured lines to the logger
        capturedLines.forEach(logger::debug);
    }

    /**
     * Collects written bytes into lines, each stored with a prefix naming its stream.
     */
    final class LineLogStream extends OutputStream {
        private final String prefix;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private OutputCapture owner = OutputCapture.this;

        /**
         * @param prefix the name of the captured stream, put before each line
         */
        public LineLogStream(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public final void write(int oneByte) {
            // Carriage returns are dropped, so "\r\n" and "\n" endings give the same line. For
            // example, "hi\r\n" written to stdout is stored as "out hi".
            if (oneByte == '\n') {
                // End of the current line - store it with its prefix
                final String line = prefix + " " + buffer.toString();
                // Both streams add to one list, so stdout and stderr lines stay interleaved in the
                // order their newlines were written.
                this.owner.capturedLines.add(line);
                this.buffer.reset();
            } else if (oneByte != '\r') {
                // Carriage returns are dropped; other bytes are collected until the next newline.
                this.buffer.write(oneByte);
            }
        }
    }

    private static final Logger logger = LogSupport.getLogger(OutputCapture.class);
}
