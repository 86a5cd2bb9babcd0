/*
 * Reports a JSON parsing failure. The constructor folds an optional auxiliary detail into the
 * description, so only the combined description is kept as state. getMessage then prefixes it with
 * a fixed lead-in.
 */
package com.zalviren.cover.message.environment;

import static java.util.Arrays.asList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A message for json parsing errors.
 */
public class JsonParseErrorMessage extends EnvironmentMessage {
    /**
     * Not final, because the constructor may extend it after the first assignment.
     */
    public String description;

    public JsonParseErrorMessage(
        @JsonProperty("description") final String description,
        @JsonProperty("auxMessage") @Nullable final String auxMessage,
        @JsonProperty("cause") @Nullable final Throwable cause
    ) {
        // The cause may be null, as one of the fixtures shows.
        initCause(cause);
        this.description = description;
        // Null or empty auxiliary text leaves the description as given. For example, "Unexpected
        // key" with "keyname" becomes "Unexpected key: keyname", and getMessage then returns
        // "Failed to parse JSON: Unexpected key: keyname".
        if (auxMessage != null && !auxMessage.isEmpty()) {
            this.description += ": " + auxMessage;
        }
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Failed to parse JSON: " + description;
    }

    @TestingOnly
    static List<JsonParseErrorMessage> createTestInstances() {
        // The fixtures step down from a full set of arguments to a description with no auxiliary
        // text and no cause.
        return asList(
            new JsonParseErrorMessage("Unexpected key", "keyname", new NullPointerException()),
            new JsonParseErrorMessage("Unexpected key", "keyname", null),
            new JsonParseErrorMessage("Unexpected key", null, null)
        );
    }
}
