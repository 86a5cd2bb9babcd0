/*
 * Upload outcome for a server that could not be reached. It stores the target URI and attaches the
 * underlying failure as the Throwable cause, and getMessage names the target in a fixed sentence.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class UploadServerMissingMessage extends UploadMessage {
    public final URI target;

    public UploadServerMissingMessage(@JsonProperty("cause") Throwable cause,
                                      @JsonProperty("target") URI target) {
        this.target = target;
        // Throwable.initCause records the failure as this message's chained cause so that getCause
        // returns it, and Throwable allows this only once per instance.
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Built from the target alone: an upload URL as the target yields "The server at" followed
        // by that URL and "could not be found".
        return "The server at " + target.toString() + " could not be found";
    }

    @TestingOnly
    static List<UploadServerMissingMessage> createTestInstances() {
        // Both samples use a SocketException cause and the same target; the second also carries a
        // warning.
        UploadServerMissingMessage message = new UploadServerMissingMessage(
                new SocketException("A test cause."),
                URI.create("http://example.com/report/upload"));
        UploadServerMissingMessage messageWithWarning = new UploadServerMissingMessage(
                new SocketException("A test cause."),
                URI.create("http://example.com/report/upload"));
        messageWithWarning.uploadWarnings.add(new IOException("Oops"));
        return Arrays.asList(message, messageWithWarning);
    }
}
