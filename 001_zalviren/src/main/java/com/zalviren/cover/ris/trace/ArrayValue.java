/*
 * Holds a recorded array as its element tags plus the array's real length, and prints it in a
 * short bracketed form.
 */
package com.zalviren.cover.ris.trace;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ArrayValue implements Tag {
    public final Tag[] values;
    public final int trueLength;

    public ArrayValue(int trueLength, Tag[] values) {
        this.trueLength = trueLength;
        this.values = values;
    }

    @Override
    public String describe() {
        return this.toString();
    }

    @Override
    public String toString() {
        String valText = Arrays.stream(this.values).limit(10).map(Tag::describe).collect(Collectors.joining(", "));
        String lengthInfo = "";
        // At most ten elements are printed, and the length suffix appears when the stored count
        // differs from the true length or exceeds ten: twelve stored of twelve gives ten items
        // followed by ", ... len 12, true-len 12", while no stored elements with a true length of
        // 3 gives "[len 0, true-len 3]".
        if (this.values.length != this.trueLength || this.values.length > 10) {
            String sep = valText.isEmpty() ? "" : ", ... ";
            lengthInfo = String.format("%slen %d, true-len %d", sep, this.values.length, this.trueLength);
        }
        return "[" + valText + lengthInfo + "]";
    }
}
