package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A message indicating that Diffblue Cover has been asked to use a particular
 * functionality that is unsupported by the current license mode.
 */
public class UnlicensedFeaturesUsedMessage extends LicenseMessage {

	/** Names of the features not available with this license */
	public final List<String> featureNames;

	/**
	 * The list is stored as given, not copied.
	 */
	public UnlicensedFeaturesUsedMessage(@JsonProperty("featureNames") List<String> featureNames) {
		this.featureNames = featureNames;
	}

	/**
	 * The text does not list the features; the names are only in featureNames.
	 */
	@Override
	@JsonIgnore
	public String getMessage() {
		return "Features not available with this license";
	}
	
	/**
	 * @return a fixed list of test instances
	 */
	static List<UnlicensedFeaturesUsedMessage> createTestInstances() {
		// Covers both a populated list and an empty list, which still yields the same fixed text.
		return Arrays.asList(
				new UnlicensedFeaturesUsedMessage(Arrays.asList("Replay", "Batch Mode")),
				new UnlicensedFeaturesUsedMessage(Collections.emptyList()));
	}
}
