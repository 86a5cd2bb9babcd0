/*
 * Carries a server error reply: timestamp, status code, error, message and request path, read from
 * JSON through the annotated constructor. Two shorter constructors fill the missing strings with
 * empty text, and getMessage returns the server's message unchanged.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class UploadServerMessage extends UploadMessage {
    public final Date timestamp;
    public final int status;
    public final String error;
    /**
     * Bound to the JSON property message, not msg.
     */
    public final String msg;
    public final String path;

    public UploadServerMessage(@JsonProperty("timestamp") Date timestamp,
                               @JsonProperty("status") int status,
                               @JsonProperty("error") String error,
                               @JsonProperty("message") String msg,
                               @JsonProperty("path") String path) {
        this.timestamp = timestamp;
        this.status = status;
        this.error = error;
        this.msg = msg;
        this.path = path;
    }

    /**
     * JsonIgnore keeps Jackson from using this convenience constructor as a creator; error,
     * message and path become empty, so getMessage returns "".
     */
    @JsonIgnore
    public UploadServerMessage(final Date timestamp, final int status) {
        this(timestamp, status, "", "", "");
    }

    @JsonIgnore
    public UploadServerMessage(final Date timestamp, final int status, final String msg) {
        this(timestamp, status, "", msg, "");
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Returns the server's text directly, so it is empty for instances built from only a
        // timestamp and a status.
        return msg;
    }

    @TestingOnly
    static List<UploadServerMessage> createTestInstances() {
        // Status 400 at the epoch time; the second sample adds a warning.
        UploadServerMessage message = new UploadServerMessage(Date.from(Instant.EPOCH), 400);
        UploadServerMessage messageWithWarning = new UploadServerMessage(Date.from(Instant.EPOCH), 400);
        messageWithWarning.uploadWarnings.add(new IOException("Oops"));
        return Arrays.asList(message, messageWithWarning);
    }
}
