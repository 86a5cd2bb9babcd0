/*
 * Reports how many custom input rules were loaded and from which file.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class DomainObjectRuleDetectorMessage extends ProgressInfoMessage {
    /**
     * Boxed, so null is allowed and prints as "null" in the text.
     */
    public final Integer count;
    public final Path file;

    public DomainObjectRuleDetectorMessage(
            @JsonProperty("count") Integer count, @JsonProperty("file") Path file) {
        this.count = count;
        this.file = file;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The path is printed as stored, not made absolute; the sample gives "Loaded 42 custom
        // input rule(s) from " and then the absolute path.
        return "Loaded " + count + " custom input rule(s) from " + file;
    }

    static List<DomainObjectRuleDetectorMessage> createTestInstances() {
        return Collections.singletonList(
                new DomainObjectRuleDetectorMessage(42, Paths.get("path/to/file").toAbsolutePath()));
    }
}
