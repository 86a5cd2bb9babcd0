/*
 * Wraps a PrintStream and passes every write, print, println, printf, format, append and flush
 * call on to it only while a shared flag is set, dropping the call otherwise. Output written while
 * disabled is thrown away, not buffered, so nothing reappears after enable(). The stream starts
 * enabled, and callers switch it with disable() and enable(). close() never closes the wrapped
 * stream, so the wrapper can be switched back on at any time.
 */
package com.zalviren.cover.support.output;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * A {@code PrintStream} which only prints when enabled.
 */
public class SwitchablePrintStream extends PrintStream {

    /**
     * Volatile so that a switch made on one thread is seen by threads printing without any lock.
     * It starts true, so wrapping a stream changes nothing until disable() is called.
     */
    private volatile boolean enabled = true;

    /**
     * Enable printing of output.
     */
    public void enable() {
        enabled = true;
    }

    /**
     * Disable printing of output.
     */
    public void disable() {
        enabled = false;
    }

    /**
     * @param realStream The real stream to which the output will be delegated
     */
    public SwitchablePrintStream(PrintStream realStream) {
        // The real stream becomes PrintStream's underlying output, so every call that passes its
        // guard ends up there.
        super(realStream);
    }

    @Override
    public void flush() {
        // Flushing is skipped while disabled as well, matching the write guards.
        if (enabled) super.flush();
    }

    @Override
    public void close() {
        // Closing is refused and only logged, so code that closes System.out or System.err cannot
        // shut the underlying stream, and the wrapper stays usable for later output.
        logger.warn("User code tried to close stdout, ignoring silently");
    }

    @Override
    public void write(int b) {
        // Each overload below checks the flag itself rather than relying on the write methods
        // alone, so output is dropped whichever entry point a caller uses.
        if (enabled) super.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        if (enabled) super.write(buf, off, len);
    }

    @Override
    public void print(boolean b) {
        if (enabled) super.print(b);
    }

    @Override
    public void print(char c) {
        if (enabled) super.print(c);
    }

    @Override
    public void print(int i) {
        if (enabled) super.print(i);
    }

    @Override
    public void print(long l) {
        if (enabled) super.print(l);
    }

    @Override
    public void print(float f) {
        if (enabled) super.print(f);
    }

    @Override
    public void print(double d) {
        if (enabled) super.print(d);
    }

    @Override
    public void print(char[] s) {
        if (enabled) super.print(s);
    }

    @Override
    public void print(String s) {
        if (enabled) super.print(s);
    }

    @Override
    public void print(Object obj) {
        if (enabled) super.print(obj);
    }

    @Override
    public void println() {
        if (enabled) super.println();
    }

    @Override
    public void println(boolean x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(char x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(int x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(long x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(float x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(double x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(char[] x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(String x) {
        if (enabled) super.println(x);
    }

    @Override
    public void println(Object x) {
        if (enabled) super.println(x);
    }

    @Override
    public PrintStream printf(String format, Object... args) {
        // When disabled the format is never evaluated and this stream is returned, so chained
        // calls such as printf(...).println() still compile and run, and are dropped too.
        if (enabled)
            return super.printf(format, args);
        else
            return this;
    }

    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
        if (enabled)
            return super.printf(l, format, args);
        else
            return this;
    }

    @Override
    public PrintStream format(String format, Object... args) {
        if (enabled)
            return super.format(format, args);
        else
            return this;
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args) {
        if (enabled)
            return super.format(l, format, args);
        else
            return this;
    }

    @Override
    public PrintStream append(CharSequence csq) {
        if (enabled)
            return super.append(csq);
        else
            return this;
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        if (enabled)
            return super.append(csq, start, end);
        else
            return this;
    }

    @Override
    public PrintStream append(char c) {
        if (enabled)
            return super.append(c);
        else
            return this;
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (enabled) super.write(b);
    }


    private static final Logger logger = LogSupport.getLogger(SwitchablePrintStream.class);
}
