package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message raised when the license in use (for example the Community Edition)
 * does not support offline mode.
 */
public class OfflineModeNotSupportedMessage extends LicenseMessage {

	public String licenceEdition;
	public String offlineLicenseDirectory;

	/**
	 * Both properties are needed to rebuild the message from JSON.
	 */
	public OfflineModeNotSupportedMessage(@JsonProperty("licenceEdition") String licenceEdition,
			@JsonProperty("offlineLicenseDirectory") String offlineLicenseDirectory) {
		this.licenceEdition = licenceEdition;
		this.offlineLicenseDirectory = offlineLicenseDirectory;
	}

	/**
	 * The text is fixed: neither the edition nor the directory appears in it.
	 */
	@Override
	@JsonIgnore
	public String getMessage() {
		return "This license does not support offline mode, delete the offline license directory";
	}
	
	/**
	 * @return a fixed list of test instances
	 */
	static List<OfflineModeNotSupportedMessage> createTestInstances() {
		return Collections.singletonList(
				new OfflineModeNotSupportedMessage("Community Edition", "~/.diffblue/offline"));
	}
}
