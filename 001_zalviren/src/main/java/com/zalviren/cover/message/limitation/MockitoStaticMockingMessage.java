/*
 * Reports a failure to create a static mock for a class; it is built either from a class name and
 * cause or from a MockStaticException.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Wraps a "MockStaticException" thrown while creating a static mock.
 */
public class MockitoStaticMockingMessage extends LimitationMessage {

	public final String className;

	/**
	 * Takes the class name and cause directly; its parameters match the className and cause JSON
	 * properties.
	 */
	public MockitoStaticMockingMessage(@JsonProperty("className") String className,
			@JsonProperty("cause") Throwable cause) {
		this.className = className;
		initCause(cause);
	}

	/**
	 * Unwraps the exception: the message keeps the exception's class name and its inner cause, not
	 * the exception itself.
	 */
	public MockitoStaticMockingMessage(MockStaticException mockStaticException) {
		this.className = mockStaticException.getClassName();
		initCause(mockStaticException.getCause());
	}

	@Override
	@JsonIgnore
	public String getMessage() {
		return "Error while creating a static mock for class: " + className;
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<MockitoStaticMockingMessage> createTestInstances() {
		Throwable cause = new RuntimeException("Cause msg");
		// The sample uses the direct constructor with a plain runtime cause.
		return Collections.singletonList(new MockitoStaticMockingMessage("java.lang.Thread", cause));
	}
}
