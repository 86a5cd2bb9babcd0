/*
 * Reports that the inotify(7) watch limit is too low, keeping only the underlying error as the
 * cause through the inherited initCause. The text is fixed and does not include that cause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class InotifyWatchLimitMessage extends EnvironmentMessage {
    public InotifyWatchLimitMessage(@JsonProperty("cause") Throwable cause) {
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "The current inotify(7) watch limit is too low. If you are using the Cover IntelliJ plugin, consider restarting your IDE.";
    }

    static List<InotifyWatchLimitMessage> createTestInstances() {
        // The sample uses a bare IOException with no message.
        return Collections.singletonList(new InotifyWatchLimitMessage(new IOException()));
    }
}
