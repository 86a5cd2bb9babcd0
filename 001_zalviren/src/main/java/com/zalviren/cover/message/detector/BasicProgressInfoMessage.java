/*
 * Carries a free-form progress text that getMessage returns verbatim.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class BasicProgressInfoMessage extends ProgressInfoMessage {
    public final String progressInfo;

    public BasicProgressInfoMessage(@JsonProperty("progressInfo") String progressInfo) {
        this.progressInfo = progressInfo;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // No prefix is added; a null text yields null, and toString then prints
        // "BasicProgressInfoMessage: null".
        return progressInfo;
    }

    static List<BasicProgressInfoMessage> createTestInstances() {
        return Collections.singletonList(new BasicProgressInfoMessage("foo"));
    }
}
