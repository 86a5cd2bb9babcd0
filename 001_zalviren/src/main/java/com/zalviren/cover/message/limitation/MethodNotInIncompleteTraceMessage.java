package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * This message indicates that the method under test wasn't in the trace, and that the trace itself was incomplete.
 */
public class MethodNotInIncompleteTraceMessage extends LimitationMessage {
	/**
	 * Differs from MethodNotInTraceMessage only in that the trace itself was incomplete; this
	 * class has no fields.
	 */
	@Override
	@JsonIgnore
	public String getMessage() {
		return "Method not in trace, but trace incomplete";
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<MethodNotInIncompleteTraceMessage> createTestInstances() {
		return Collections.singletonList(new MethodNotInIncompleteTraceMessage());
	}
}
