/*
 * Method-less marker type for responses read back from the remote AI service.
 */
package com.zalviren.cover.remote_ai.client;

public interface RemoteAiResponse {
}
