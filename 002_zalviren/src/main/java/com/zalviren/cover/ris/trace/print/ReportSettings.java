package com.zalviren.cover.ris.trace.print;

import static com.zalviren.cover.commons.matching.PatternTokenizer.tokenize;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.matching.PatternTokenizer.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Settings and text helpers for a report.
 */
public class ReportSettings {

    /**
     * Helps print intermediate indented text lines by adding a prefix.
     */
    private static String indent(String text) {
        // Six spaces, two more than the continuation indent used by wrapLines.
        String PARTIAL_INDENT = "      ";
        return PARTIAL_INDENT + text;
    }

    /**
     * Wraps a ';'-separated text into lines of fewer than 90 characters,
     * indenting the continuation lines.
     */
    private static Stream wrapLines(String text) {
        // Breaks before a token when the current line is non-empty and adding the token would
        // reach 90 characters. For example, 80 + 10 breaks. A single longer token still stays on
        // one line.
        List<String> lines = new ArrayList<>();

        Pattern tokenSeparator = Pattern.compile(";"); // token split regex

        List<Token> tokens = tokenize(tokenSeparator, text);
        final String PARTIAL_INDENT = "    ";
        final int maxSize = 90;

        // 0) start with empty string
        StringBuilder sb = new StringBuilder();
        // 1) accumulate tokens until you hit maxSize
        // 2) if you are at maxSize, stow sb in lines and set sb to empty.
        for (Token token : tokens) {
            String tokenText = token.text;
            // 3) if adding the token to the string will go over maxSize, make sb a new line.
            if ((sb.length() != 0) && (sb.length() + tokenText.length() >= maxSize)) {
                lines.add(sb.toString());
                sb.setLength(0);
                // Continuation lines start with four spaces, which count toward the limit.
                sb.append(PARTIAL_INDENT).append(tokenText);
            } else {
                // 4) if we are still not yet at maxSize, keep adding tokens to sb.
                sb.append(tokenText);
            }

        }
        // The last line is always added, so an input with no tokens yields one empty line.
        lines.add(sb.toString());

        return lines.stream();
    }



    /**
     * Takes the class name from the first member only. For example, methods a and b of class C
     * give "C {a; b}". An empty list gives "".
     */
    private static String describeGroup(Map.Entry<String, List<Member>> third) {
        final List<Member> list = third.getValue();
        if (list.isEmpty()) {
            return "";
        } else {
            final Member first = list.get(0);
            final String classPart = first.getClassName();
            final String methodsPart = list.stream().map(Member::getMethodName).collect(Collectors.joining("; ", "{", "}"));
            return classPart + " " + methodsPart;
        }
    }
    public final Configuration configuration;
    /**
     * Null means the report has no label.
     */
    @Nullable
    public String label;
    public String title;
    public String footer;

    public ReportSettings(Configuration configuration) {
        this.configuration = configuration;
    }
}
