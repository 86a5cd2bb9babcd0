/*
 * Reports the classes in, or affected by, the patch as one sorted, bracketed text. The public
 * constructor sorts a collection and turns it into text. The private JSON constructor takes that
 * text back unchanged, and getMessage adds fixed words in front.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PatchPlusClassesDetectorMessage extends ProgressInfoMessage {

    public final String patchPlusClasses;

    /**
     * Keeps the stored text as it is, so a JSON round trip does not sort it or bracket it again.
     */
    private PatchPlusClassesDetectorMessage(@JsonProperty("patchPlusClasses") String patchPlusClasses) {
        this.patchPlusClasses = patchPlusClasses;
    }

    public PatchPlusClassesDetectorMessage (Collection<String> patchPlusClasses) {
        // Sorts in natural String order and then uses List.toString. The collection {"b", "a"}
        // becomes "[a, b]", and an empty one becomes "[]". Unlike the joined sibling messages, the
        // square brackets stay in the text.
        this.patchPlusClasses = patchPlusClasses.stream()
                                                .sorted()
                                                .collect(Collectors.toList())
                                                .toString();
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Classes in or affected by the patch are: " + patchPlusClasses;
    }

    static List<PatchPlusClassesDetectorMessage> createTestInstances() {
        return Collections.singletonList(new PatchPlusClassesDetectorMessage("foo"));
    }
}
