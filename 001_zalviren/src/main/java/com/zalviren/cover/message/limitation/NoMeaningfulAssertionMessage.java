package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * This message indicates that a test had no meaningful assertion.
 */
public class NoMeaningfulAssertionMessage extends LimitationMessage {

	@Override
	@JsonIgnore
	public String getMessage() {
		return "No meaningful assertion";
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<NoMeaningfulAssertionMessage> createTestInstances() {
		return Collections.singletonList(new NoMeaningfulAssertionMessage());
	}
}
