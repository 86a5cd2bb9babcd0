/*
 * Writes agent log lines to agent.log under the configured agent directory, or to standard error,
 * with the stream chosen once in the static initializer from the runtime configuration. warn and
 * debug write whenever logging is on, and trace only at the trace levels. Each goes through emit
 * or logThrowable into write, which uses the one shared stream. dumpClass saves class bytes into
 * the same directory.
 */
package com.zalviren.cover.ris.runtime.text;

import com.zalviren.cover.ris.runtime.RuntimeConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Logging for code that is executing on the instrumented application.
 */
public final class Logger2 {
    public static final boolean logEnabled;
    private static boolean traceEnabled;
    private static boolean fineTraceEnabled;
    private static OutputStream output;
    static {
        // The levels nest: TRACE2 turns on fine trace, trace and logging, TRACE turns on trace and
        // logging, and DEBUG turns on logging only; any other level leaves all three off.
        fineTraceEnabled = RuntimeConfig.logLevel == RuntimeConfig.LogLevel.TRACE2;
        traceEnabled = RuntimeConfig.logLevel == RuntimeConfig.LogLevel.TRACE || fineTraceEnabled;
        logEnabled = RuntimeConfig.logLevel == RuntimeConfig.LogLevel.DEBUG || traceEnabled;

        // The directory is prepared both for file logging and for saving classes, because
        // dumpClass writes into it too.
        if ((logEnabled && !RuntimeConfig.logStderr) || RuntimeConfig.saveClasses) {
            assert RuntimeConfig.agentPath != null : "Expected non-null log root";

            File logDir = Paths.get(RuntimeConfig.agentPath).toFile();
            if (logDir.isFile()) {
                logDir.delete();
            }

            logDir.mkdirs();

            // Clear old log files.
            File[] files = logDir.listFiles();
            // Every entry directly in the directory is deleted before agent.log is opened below,
            // so the new log survives; listFiles gives null if the path is not a readable
            // directory.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        if (logEnabled) {
            if (RuntimeConfig.logStderr) {
                output = System.err;
            } else {
                Path logPath = Paths.get(RuntimeConfig.agentPath, "agent.log");

                Exception retained = null;

                // On failure, output falls back to standard error before debug runs, so the
                // failure message still has a stream to go to.
                try {
                    output = new FileOutputStream(logPath.toString());
                } catch (FileNotFoundException caught) {
                    retained = caught;
                    output = System.err;
                }

                if (retained != null) {
                    debug("Unable to to open log '%s': %s", logPath, retained.toString());
                }
            }
        } else {
            output = null;
        }
    }

    // This class will never be instantiated.

    private Logger2() {
    }

    /*
     * Message methods.
     */

    public static void warn(String message, Object... values) {
        if (!logEnabled) {
            return;
        }
        emit("warning: " + message, values);
    }

    public static void warn(Throwable e) {
        if (!logEnabled) {
            return;
        }
        logThrowable(e); 
    }

    public static void debug(String message, Object... values) {
        if (!logEnabled) {
            return;
        }
        emit(message, values);
    }

    public static void debug(Throwable e) {
        if (!logEnabled) {
            return;
        }
        logThrowable(e); 
    }

    public static void trace(String message, Object... values) {
        if (!traceEnabled) {
            return;
        }
        emit(message, values);
    }

    /**
     * The prefix and newline are added before formatting, so a message "x=%d" is formatted as the
     * whole line "Cover: x=%d" plus a newline.
     */
    private static void emit(String message, Object... values) {
        GrowableCharBuffer builderM = new GrowableCharBuffer(message.length() + 32);
        builderM.append("Cover: ");
        builderM.append(message);
        builderM.append('\n');
        String builder = builderM.toString();
        write(ValueFormatter.format(builder, values));
    }

    /**
     * Walks the cause chain until a link has no cause, writing its class, message and one line per
     * stack frame, then a label before the next link, all in one write.
     */
    private static void logThrowable(Throwable e) {
        GrowableCharBuffer builder = new GrowableCharBuffer(4096);

        while (true) {
            builder.append("Cover: ");
            builder.append(e.getClass().getName());
            builder.append(": ");
            builder.append(e.getMessage());
            builder.append('\n');

            for (StackTraceElement line : e.getStackTrace()) {
                builder.append("Cover: ");
                builder.append(" at ");
                builder.append(line);
                builder.append('\n');
            }

            Throwable cause;
            String prefix;

            // ExceptionInInitializerError is followed through getException and labelled "triggered
            // by:"; every other throwable follows getCause with "caused by:".
            if (e instanceof ExceptionInInitializerError) {
                cause = ((ExceptionInInitializerError) e).getException();
                prefix = "triggered by:";
            } else {
                cause = e.getCause();
                prefix = "caused by:";
            }

            if (cause == null) {
                break;
            }

            builder.append("Cover: ");
            builder.append(prefix);
            builder.append('\n');
            e = cause;
        }

        write(builder.toString());
    }

    public static void write(String write) {
        // Each char is cast to a byte, keeping only its low 8 bits, so ASCII text passes
        // unchanged.
        byte[] bytes = new byte[write.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) write.charAt(i);
        }
        // Flushing after every message gets each line out at once; an IOException drops that
        // message.
        try {
            output.write(bytes);
            output.flush();
        } catch (IOException e1) {
            // Write failures are ignored.
        }
    }

    /*
     * Public methods.
     */

    public static void dumpClass(String className, byte[] content, String path) {
        if (!RuntimeConfig.saveClasses) {
            return;
        }

        // Without a class name, one is built from the sum of the signed bytes and the length, e.g.
        // bytes 1, 2, -1 give "anon.2.3".
        if (className == null) {
            int checksum = 0;
            for (byte cursor : content) {
                checksum += cursor;
            }

            className = "anon." + checksum + "." + content.length;
        }

        try {
            // path is prepended with no separator and slashes become dots, so path "x-" and class
            // "a/b/C" give "x-a.b.C.class".
            Path data =
                Paths.get(RuntimeConfig.agentPath)
                    .resolve(path + className.replace('/', '.') + ".class");
            try (FileOutputStream output = new FileOutputStream(data.toFile())) {
                output.write(content);
            }

            trace("saved '%s', %d bytes", data, content.length);
        } catch (IOException e) {
            debug(
                "Error: '%s': unable to dump class bytes, ignoring: %s",
                className, e.getMessage());
        }
    }
}
