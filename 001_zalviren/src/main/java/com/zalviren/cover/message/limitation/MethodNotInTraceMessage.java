package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * This message indicates that the method under test wasn't in the trace
 */
public class MethodNotInTraceMessage extends LimitationMessage {
	/**
	 * The text is fixed, and there are no fields to serialize.
	 */
	@Override
	@JsonIgnore
	public String getMessage() {
		return "Method not in trace";
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<MethodNotInTraceMessage> createTestInstances() {
		return Collections.singletonList(new MethodNotInTraceMessage());
	}
}
