package com.zalviren.cover.support.output;

/**
 * A RAII class which disables console output through the {@link ConsoleGate} when created
 * and enables it again when closed, so that output of user code does not interfere.
 */
public final class OutputScope implements AutoCloseable {

    public OutputScope() {
        // Using ConsoleGate.INSTANCE for the first time is what installs the switchable streams.
        ConsoleGate.INSTANCE.disable();
    }

    @Override
    public final void close() {
        // Enables output unconditionally, so closing an inner nested scope turns output back on
        // early.
        ConsoleGate.INSTANCE.enable();
    }

}
