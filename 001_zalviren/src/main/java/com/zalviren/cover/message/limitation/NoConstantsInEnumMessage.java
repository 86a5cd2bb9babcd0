package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Message when the class under test is an enum and no constants were found to be defined within this enum.
 */
public class NoConstantsInEnumMessage extends LimitationMessage {

    public final ClassName enumClass;

    @JsonCreator
    public NoConstantsInEnumMessage(@JsonProperty("enumClass") ClassName enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Only the simple name is shown, so the package is dropped from the text.
        return "Enum has no constants defined " + enumClass.getSimpleClassName();
    }

    /**
     * @return a fixed list of test instances
     */
    static List<NoConstantsInEnumMessage> createTestInstances() {
        return Arrays.asList(
                new NoConstantsInEnumMessage(ClassName.fromClass(NoConstantsInEnumMessage.class))
        );
    }
}
