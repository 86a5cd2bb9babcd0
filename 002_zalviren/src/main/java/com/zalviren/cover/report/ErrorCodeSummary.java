/*
 * Builds a sorted map from message code to formatted message for three groups of optional
 * messages: reasons, validation and tests. An empty Optional in a group is matched with that
 * group's success code and success message from ExceptionFormatter.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.BaseMessage;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.stream.Stream;

public class ErrorCodeSummary {
    public final SortedMap<String, String> Codes;

    /**
     * Field initializers run before the constructor body, so formatter is already set when the
     * constructor calls toCodeMap.
     */
    private final ExceptionFormatter formatter = ExceptionFormatter.getInstance();

    public ErrorCodeSummary(Collection<Optional<BaseMessage>> reasons,
                            Collection<Optional<BaseMessage>> tests,
                            Collection<Optional<BaseMessage>> validation) {
        // Reason entries come first, then validation, then tests. The concatenated stream is
        // sorted by code before being collected with Subscription.toTreeMap into the sorted Codes
        // map.
        Codes = Stream
                .concat(
                        toCodeMap(reasons,
                                formatter.getReasonSuccessCode(),
                                formatter.getReasonSuccessMessage()).entrySet().stream(),
                        Stream.concat(
                                toCodeMap(validation,
                                        formatter.getValidationSuccessCode(),
                                        formatter.getValidationSuccessMessage()).entrySet().stream(),
                                toCodeMap(tests,
                                        formatter.getTestabilitySuccessCode(),
                                        formatter.getTestabilitySuccessMessage()).entrySet().stream()))
                .sorted(Comparator.comparing(Map.Entry::getKey))
                .collect(Subscription.toTreeMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * distinct() drops equal Optionals first, so a repeated message or several empty Optionals
     * yield one entry each. getCode receives each entry together with the group's success code.
     * The value is the formatted message, or the success message when the Optional is empty.
     */
    private Map<String, String> toCodeMap(Collection<Optional<BaseMessage>> entries, String successCode, String successMessage) {
        return entries.stream().distinct()
                .collect(Subscription.toLinkedHashMap(
                        x -> formatter.getCode(x, successCode),
                        x -> x.map(formatter::formatMessage).orElse(successMessage)));
    }
}
