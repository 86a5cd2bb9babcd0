/*
 * Reports that the inotify(7) watch limit was reached. It keeps only the cause, taken from the
 * "cause" JSON property, and returns a fixed text that advises restarting the IDE when the plugin
 * is in use.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.List;

/**
 * Message for inotify(7) watch limit errors.
 */
public class InotifyWatchLimitMessage extends EnvironmentMessage {
    public InotifyWatchLimitMessage(@JsonProperty("cause") final Throwable cause) {
        // The cause is attached rather than stored in a field, so it adds nothing to the text
        // below.
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "The current inotify(7) watch limit is too low. If you are using the "
                + "Cover IntelliJ plugin, consider restarting your IDE.";
    }

    @TestingOnly
    static List<InotifyWatchLimitMessage> createTestInstances() {
        // The fixture uses an IOException with no message, which is enough to exercise the cause
        // round trip.
        return singletonList(new InotifyWatchLimitMessage(new IOException()));
    }
}
