/*
 * Reports a missing required Spring component, carrying only an optional cause.
 */
package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Missing required Spring component.
 */
public class MissingSpringComponentMessage extends LimitationMessage {

	@JsonCreator
	public MissingSpringComponentMessage(@JsonProperty("cause") @Nullable Throwable cause) {
		// A null cause is accepted, as the second sample shows.
		initCause(cause);
	}

	@Override
	@JsonIgnore
	public String getMessage() {
		// The cause text comes from getCauseNameAndMessage, so how that method handles a null
		// cause decides how the end of the message reads.
		StringBuilder message = new StringBuilder();
		message.append("Missing Spring component").append(". Cause: ");
		message.append(getCauseNameAndMessage());
		return message.toString();
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<MissingSpringComponentMessage> createTestInstances() {
		// The samples cover a present cause and an absent one.
		return Arrays.asList(
				new MissingSpringComponentMessage(new NullPointerException()),
				new MissingSpringComponentMessage(null)
		);
	}
}
