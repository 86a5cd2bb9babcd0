/*
 * Reports a JSON parse failure, folding an optional detail into the description when the object is
 * built, so getMessage only prefixes a fixed phrase.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class JsonParseErrorMessage extends EnvironmentMessage {

        /**
         * Not final, and holds the combined text. JSON writes it under "description", so reading
         * it back with no "auxMessage" leaves it as it was.
         */
        public String description;

        public JsonParseErrorMessage(
                @JsonProperty("description") String description,
                @JsonProperty("auxMessage") @Nullable String auxMessage,
                @JsonProperty("cause") @Nullable Throwable cause)
        {
            // The cause is recorded even when it is null, as in the last two samples.
            initCause(cause);
            this.description = description;
            // ("Unexpected key", "keyname") gives "Unexpected key: keyname" and the message
            // "Failed to parse JSON: Unexpected key: keyname"; a null or empty detail leaves
            // "Unexpected key".
            if (auxMessage != null && !auxMessage.isEmpty()) {
                this.description += ": " + auxMessage;
            }
        }

        @JsonIgnore
        @Override
        public String getMessage() {
            return "Failed to parse JSON: " + description;
        }

        static List<JsonParseErrorMessage> createTestInstances()
        {
            return Arrays.asList(
                    new JsonParseErrorMessage("Unexpected key", "keyname", new NullPointerException()),
                    new JsonParseErrorMessage("Unexpected key","keyname", null ),
                    new JsonParseErrorMessage("Unexpected key", null, null )
                    );
        }
    }
