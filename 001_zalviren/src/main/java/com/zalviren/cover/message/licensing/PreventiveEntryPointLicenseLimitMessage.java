package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A message indicating that Diffblue Cover has reached a maximum number of methods under tests with a license used in preventive mode.
 */
public class PreventiveEntryPointLicenseLimitMessage extends LicenseMessage {

	/**
	 * remainingBudget is not used in the text; only preventiveLimit is shown.
	 */
	public final int remainingBudget;
	public final int preventiveLimit;

	public PreventiveEntryPointLicenseLimitMessage(@JsonProperty("remainingBudget") int remainingBudget, @JsonProperty("preventiveLimit") int preventiveLimit) {
		this.remainingBudget = remainingBudget;
		this.preventiveLimit = preventiveLimit;
	}

	/**
	 * With the test instance below (120, 50) this reads "Reached preventive limit of 50 methods
	 * under tests".
	 */
	@Override
	@JsonIgnore
	public String getMessage() {
		return String.format("Reached preventive limit of %d methods under tests", preventiveLimit);
	}
	
	/**
	 * @return a fixed list of test instances
	 */
	static List<PreventiveEntryPointLicenseLimitMessage> createTestInstances() {
		return Collections.singletonList(
				new PreventiveEntryPointLicenseLimitMessage(120, 50));
	}
}
