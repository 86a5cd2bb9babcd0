/*
 * Adds nothing to BaseMessage; the Fact* messages extend it directly.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessage;

public abstract class DetectionMessage extends BaseMessage {}
