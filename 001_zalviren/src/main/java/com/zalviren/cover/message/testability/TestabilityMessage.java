package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base for stateless testability verdicts; each subclass returns a constant text and category.
 */
public abstract class TestabilityMessage extends BaseMessage {

    public enum Category {
        NOT_TESTABLE("Not unit-testable"),
        NOT_VALUABLE_TO_TEST("Tested indirectly via other methods"),
        SHOULD_BE_TESTED("This method should be tested."),
        NOT_CALLABLE("Not directly callable"),
        EXCLUDED("Deliberately excluded by user");

        private String message;


        Category(String message) {
            this.message = message;
        }

        /**
         * Is a method in this category considered to be testable.
         *
         * @return {@code true} if it's considered testable, {@code false} otherwise.
         */
        public final boolean consideredTestable() {
            // Only these two categories count as testable; any category added later stays
            // untestable unless listed here.
            return this == SHOULD_BE_TESTED || this == NOT_VALUABLE_TO_TEST;
        }

        public final String getMessage() {
            return message;
        }
    }

    /**
     * Kept out of JSON output; every subclass returns a fixed value, so it carries no per-instance
     * data.
     */
    @JsonIgnore
    public abstract Category category();

    @JsonIgnore
    @Override
    public abstract String getMessage();

    /**
     * Is a method with this message considered to be testable.
     *
     * @return {@code true} if it's considered testable, {@code false} otherwise.
     */
    @JsonIgnore
    public boolean consideredTestable() {
        // Delegates to the category, so a subclass's testability changes only by changing its
        // category().
        return category().consideredTestable();
    }
}
