package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base for limitation messages: getStackTrace returns the cause's stack trace, and each concrete
 * subclass must supply getMessage, which is kept out of JSON.
 */
public abstract class LimitationMessage extends BaseMessage {
	
    @JsonIgnore
    public StackTraceElement[] getStackTrace() {
		return getCauseStackTrace();
	}

    @Override
	@JsonIgnore
    public abstract String getMessage();
}
