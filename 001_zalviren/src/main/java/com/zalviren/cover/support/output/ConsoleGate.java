package com.zalviren.cover.support.output;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * Restricts output to {@code stdout} and {@code stderr} by providing a "gate" to regulate printing output.
 *
 * On normal execution output is allowed to flow as usual. When the gate is closed,
 * all printing to the wrapped streams is skipped.
 */
public class ConsoleGate {

    private SwitchablePrintStream outSwitch;
    private SwitchablePrintStream errSwitch;

    /**
     * Created during class initialisation, so System.out and System.err are replaced once, on
     * first use of ConsoleGate. Streams set later by System.setOut are not gated.
     */
    public static final ConsoleGate INSTANCE = new ConsoleGate();

    /*
     * Wrap real output streams in Switchable wrappers on construction and push them back into {@code System}.
     */
    private ConsoleGate() {
        // Wraps whatever System.out holds at this moment, which may itself be a wrapper.
        outSwitch = new SwitchablePrintStream(System.out);
        System.setOut(outSwitch);

        errSwitch = new SwitchablePrintStream(System.err);
        System.setErr(errSwitch);
    }

    /**
     * Enable printing
     */
    public void enable() {
        outSwitch.enable();
        errSwitch.enable();
    }

    /**
     * Disable printing
     */
    public void disable() {
        outSwitch.disable();
        errSwitch.disable();
    }

    private static final Logger logger = LogSupport.getLogger(ConsoleGate.class);
}
