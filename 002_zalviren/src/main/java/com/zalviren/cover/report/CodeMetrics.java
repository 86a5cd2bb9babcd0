/*
 * Pairs a code with a count. codeCounts folds a list of these into a map sorted by code, combining
 * counts through Subscription.toSummedTreeMap with Code as key and Count as value.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.stream.Subscription;

import java.util.List;
import java.util.SortedMap;

public class CodeMetrics {
    public final String Code;
    public final long Count;

    public CodeMetrics(String code, long count) {
        Code = code;
        Count = count;
    }

    public static SortedMap<String, Long> codeCounts(List<? extends CodeMetrics> codeMetrics) {
        return codeMetrics.stream()
                .collect(Subscription.toSummedTreeMap(c -> c.Code, c -> c.Count));
    }
}
