package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message when no generated test avoids throwing a trivial exception;
 * the cause is the exception thrown.
 */
public class NoNonThrowingInputsMessage extends LimitationMessage {

	@JsonCreator
	public NoNonThrowingInputsMessage(@JsonProperty("cause") Throwable cause) {
		initCause(cause);
	}

	@Override
	@JsonIgnore
	public String getMessage() {
		StringBuilder message = new StringBuilder("No generated test that does not throw a trivial exception: ");
		// Only the exception's class is named, not its message.
		message.append(getCauseClassName());
		return message.toString();
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<NoNonThrowingInputsMessage> createTestInstances() {
		// The cause is required: the text is built from it.
		NullPointerException exception = new NullPointerException();
		return Collections.singletonList(new NoNonThrowingInputsMessage(exception));
	}
}
