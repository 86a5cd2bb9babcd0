/*
 * Common base for detector progress messages: each concrete subclass must supply its own
 * getMessage text, which stays out of JSON output.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class ProgressInfoMessage extends BaseMessage {

    @Override
    @JsonIgnore
    public abstract String getMessage();
}
