/*
 * Reports a build tool whose version does not meet the requirement. It keeps the tool name, the
 * required version text, and the found and Java versions, both of which may be null. getMessage
 * combines the first three into one sentence.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class UnsupportedToolVersionMessage extends EnvironmentMessage {
    public final String tool;
    public final String requiredVersion;
    /**
     * Null when the tool's version could not be determined; two of the samples use this case.
     */
    @Nullable
    public final String foundVersion;
    @Nullable
    public final String javaVersion;

    @TestingOnly
    static List<UnsupportedToolVersionMessage> createTestInstances() {
        return Arrays.asList(
                new UnsupportedToolVersionMessage("Maven", "3.6.3+", "3.2.1", null),
                new UnsupportedToolVersionMessage("Maven", "3.6.3+", null, null),
                new UnsupportedToolVersionMessage("Maven", "3.6.3+", "3.2.1", "11.0.5"),
                new UnsupportedToolVersionMessage("Maven", "3.6.3+", null, "11.0.5")
        );
    }

    /**
     * Parameters follow tool, requiredVersion, foundVersion, javaVersion, and each is bound to the
     * JSON property of the same name.
     */
    public UnsupportedToolVersionMessage(@JsonProperty("tool") String tool,
                                         @JsonProperty("requiredVersion") String requiredVersion,
                                         @JsonProperty("foundVersion") @Nullable String foundVersion,
                                         @JsonProperty("javaVersion") @Nullable String javaVersion) {
        this.tool = tool;
        this.requiredVersion = requiredVersion;
        this.foundVersion = foundVersion;
        this.javaVersion = javaVersion;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // ("Maven", "3.6.3+", "3.2.1", null) gives "Unsupported Maven version: found 3.2.1 but
        // required 3.6.3+"; a null found version prints as "found null", and javaVersion does not
        // appear in the text.
        return "Unsupported " + tool + " version: found " + foundVersion + " but required " + requiredVersion;
    }
}
