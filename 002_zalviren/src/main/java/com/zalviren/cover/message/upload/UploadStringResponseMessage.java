/*
 * Upload outcome for a server reply that was plain text. The text is kept in msg from the JSON
 * property msg, but getMessage ignores it and returns a fixed, hedged success line.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UploadStringResponseMessage extends UploadMessage {
    public final String msg;

    public UploadStringResponseMessage(@JsonProperty("msg") String msg) {
        this.msg = msg;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The stored msg does not appear in this text.
        return "Upload was successful, we think";
    }

    @TestingOnly
    static List<UploadStringResponseMessage> createTestInstances() {
        // Two samples with the same text; only the second carries a warning.
        UploadStringResponseMessage message = new UploadStringResponseMessage("The message");
        UploadStringResponseMessage messageWithWarning = new UploadStringResponseMessage("The message");
        messageWithWarning.uploadWarnings.add(new IOException("Oops"));
        return Arrays.asList(message, messageWithWarning);
    }
}
