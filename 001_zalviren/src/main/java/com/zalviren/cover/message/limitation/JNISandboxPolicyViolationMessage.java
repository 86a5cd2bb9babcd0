/*
 * Reports that use of a native library broke the sandbox policy, keeping the library path and the
 * exception that signalled it.
 */
package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Use of a native library violated the JNI sandbox policy
 */
public class JNISandboxPolicyViolationMessage extends LimitationMessage {

	public final String library;

	@JsonCreator
	public JNISandboxPolicyViolationMessage(@JsonProperty("library") String library,
			@JsonProperty("cause") Throwable cause) {
		this.library = library;
		// The cause is stored through the inherited initCause; getMessage names only the library,
		// so the cause's details are reachable only through other accessors such as getStackTrace.
		initCause(cause);
	}
	
	@Override
	@JsonIgnore
	public String getMessage() {
		return "JNI sandbox policy violation use of library: " + library;
	}

	/**
	 * @return a fixed list of test instances
	 */
	static List<JNISandboxPolicyViolationMessage> createTestInstances() {
		// The sample passes a file path as the library string.
		return Collections.singletonList(new JNISandboxPolicyViolationMessage("path/to/file.dll", new IllegalStateException()));
	}
}
