/*
 * Upload outcome reporting that the upload status is unknown. Its fixed text is hidden from JSON,
 * and the sample factory gives one instance without and one with an inherited upload warning.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UploadNullResponseMessage extends UploadMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        return "Cover Reports upload status unknown";
    }

    @TestingOnly
    static List<UploadNullResponseMessage> createTestInstances() {
        UploadNullResponseMessage message = new UploadNullResponseMessage();
        UploadNullResponseMessage messageWithWarning = new UploadNullResponseMessage();
        // The warning makes the second sample differ from the first.
        messageWithWarning.uploadWarnings.add(new IOException("Oops"));
        return Arrays.asList(message, messageWithWarning);
    }
}
