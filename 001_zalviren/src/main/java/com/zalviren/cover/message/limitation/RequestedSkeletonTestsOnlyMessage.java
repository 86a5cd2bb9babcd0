package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * This message indicates that the user requested only a skeleton test for
 * the method.
 */
public class RequestedSkeletonTestsOnlyMessage extends LimitationMessage {

	@Override
	@JsonIgnore
	public String getMessage() {
		// The text is fixed, and there are no fields; it reflects a user choice rather than a
		// failure.
		return "User requested a skeleton test for this method";
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<RequestedSkeletonTestsOnlyMessage> createTestInstances() {
		return Collections.singletonList(new RequestedSkeletonTestsOnlyMessage());
	}
}
