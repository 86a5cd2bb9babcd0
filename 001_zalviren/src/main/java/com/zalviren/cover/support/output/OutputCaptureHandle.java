package com.zalviren.cover.support.output;

import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

/**
 * A handle to the OutputCapture instance.
 */
public interface OutputCaptureHandle extends UserCodeIOCaptureHandle {

    /**
     * Create a new {@code OutputCapture} instance.
     *
     * @return The new {@code OutputCapture} instance.
     */
    static OutputCaptureHandle create() {
        // The constructor redirects System.out and System.err at once. Closing the handle restores
        // them.
        return new OutputCapture();
    }

}
