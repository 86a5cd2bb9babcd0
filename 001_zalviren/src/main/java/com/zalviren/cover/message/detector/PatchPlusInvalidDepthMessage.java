/*
 * Progress message with no fields that reports a rejected depth value. It always returns the same
 * fixed text, and its sample list holds one instance.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class PatchPlusInvalidDepthMessage extends ProgressInfoMessage
{
    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Depth should be a positive number (including 0)";
    }

    static List<PatchPlusInvalidDepthMessage> createTestInstances()
    {
        return Collections.singletonList(new PatchPlusInvalidDepthMessage());
    }
}
