/*
 * Declares info and warning logging of report text, each also accepting an optional
 * MessageVisibility.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.exceptionreporting.MessageVisibility;

public interface TextualReportManager {

	void logInfo(String aMessage);

	void logInfo(String aMessage, MessageVisibility visibility);

	void logWarning(String aMessage);

	void logWarning(String aMessage, MessageVisibility visibility);
}
