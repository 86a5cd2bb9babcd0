/*
 * Reports the detected Java version as a JavaVersion, whose text form getMessage appends.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class DetectedJavaVersionMessage extends ProgressInfoMessage {

    public final JavaVersion version;

    public DetectedJavaVersionMessage(@JsonProperty("version") JavaVersion version) {
        this.version = version;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Wording after "Detected Java version " depends on JavaVersion's toString.
        return "Detected Java version " + version;
    }

    static List<DetectedJavaVersionMessage> createTestInstances() {
        // The sample goes through JavaVersion.parse, so it also depends on that parser accepting
        // this form.
        return Collections.singletonList(new DetectedJavaVersionMessage(JavaVersion.parse("1.8.0_265")));
    }
}
