/*
 * Reports which prefixes are excluded as potential observer methods. The prefixes are kept as one
 * comma-separated string, joined from a list in the public constructor or taken unchanged from the
 * JSON key excludedPrefixes.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class ObserverExcludesDetailDetectorMessage extends ProgressInfoMessage {

    public final String excludedPrefixes;

    /**
     * Jackson uses this private constructor, so the text it receives is stored without splitting
     * or joining again.
     */
    private ObserverExcludesDetailDetectorMessage(
            @JsonProperty("excludedPrefixes") String excludedPrefixes) {
        this.excludedPrefixes = excludedPrefixes;
    }

    public ObserverExcludesDetailDetectorMessage(List<String> excludedPrefixes) {
        // For the prefixes a and b the stored text is "a, b".
        this.excludedPrefixes = String.join(", ", excludedPrefixes);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Excluding the following as potential observer methods: " + excludedPrefixes;
    }

    static List<ObserverExcludesDetailDetectorMessage> createTestInstances() {
        return Collections.singletonList(new ObserverExcludesDetailDetectorMessage("foo"));
    }
}
