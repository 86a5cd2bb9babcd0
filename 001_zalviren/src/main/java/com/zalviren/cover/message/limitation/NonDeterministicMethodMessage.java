/*
 * Marks a test that behaved non-deterministically; the cause holds the details, and the message
 * text stays fixed.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.errors.DebugException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

// Message for a test that behaves non-deterministically
public class NonDeterministicMethodMessage extends LimitationMessage {

	@JsonCreator
	public NonDeterministicMethodMessage(@JsonProperty("cause") Throwable cause) {
		// The cause is the only state; getMessage ignores it, so its details must be read through
		// other accessors such as getStackTrace.
		initCause(cause);
	}

	@Override
	@JsonIgnore
	public String getMessage() {
		return "Non deterministic test";
	}
	
	/**
	 * @return a fixed list of test instances
	 */
	static List<NonDeterministicMethodMessage> createTestInstances() {
		// The sample wraps a DebugException built from two strings, so the cause carries more than
		// one piece of text.
		DebugException debugException =
			new DebugException(
				"dummy message",
				"Failed to replay TIR\n (at step $42) : the flux capacitor wasn't initialize\n" +
						"<dummy TIR here>");
		return Collections.singletonList(new NonDeterministicMethodMessage(debugException));
	}
}
