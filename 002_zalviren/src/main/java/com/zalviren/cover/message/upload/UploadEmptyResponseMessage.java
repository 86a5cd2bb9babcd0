/*
 * Upload outcome whose text is a fixed success line that is excluded from JSON; the sample factory
 * returns one plain instance and one carrying an inherited upload warning.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UploadEmptyResponseMessage extends UploadMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        return "Cover Reports upload was successful";
    }

    @TestingOnly
    static List<UploadEmptyResponseMessage> createTestInstances() {
        UploadEmptyResponseMessage message = new UploadEmptyResponseMessage();
        UploadEmptyResponseMessage messageWithWarning = new UploadEmptyResponseMessage();
        // The second instance gets a warning so that both warning states are covered.
        messageWithWarning.uploadWarnings.add(new IOException("Oops!"));

        return Arrays.asList(message, messageWithWarning);
    }
}
