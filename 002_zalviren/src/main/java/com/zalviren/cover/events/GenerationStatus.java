/*
 * Enumerates the states a test generation run can be reported in.
 */
package com.zalviren.cover.events;

public enum GenerationStatus {

	STARTED, 
	COMPLETED, 
	USER_CANCELLED, 
	SERVER_CANCELLED, 
	QUEUED, 
	ERROR, 
	UNKNOWN, 
}
