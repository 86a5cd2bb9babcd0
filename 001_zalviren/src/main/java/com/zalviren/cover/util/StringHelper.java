/*
 * Static string helpers for changing the case of leading letters, splitting identifiers into words
 * and splitting text into lines, plus a ValueScorer whose scale passes the score through
 * unchanged. The case and word helpers return null and the empty string as they are.
 */
package com.zalviren.cover.util;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;

import javax.annotation.Nullable;

import com.zalviren.fuzztest.emptiness.ValueScorer;

public class StringHelper implements ValueScorer {

    public static @Nullable String lowerFirst(@Nullable String s) {
        if (s == null || "".equals(s)) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    public static @Nullable String upperFirst(
            @Nullable String s
            
    ) {
        if (s == null || "".equals(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Lowercases a leading run of capitals but leaves the last one in place when it starts a word.
     * For "URLParser" the first lowercase letter is at index 4, so "URL" becomes "url" and the
     * result is "urlParser". "Ab" takes the index-1 branch and becomes "ab", and an all-caps "ABC"
     * becomes "abc".
     */
    public static @Nullable String lowerAcronymPrefix(@Nullable String s) {
        if (s == null || "".equals(s)) {
            return s;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLowerCase(s.charAt(i))) {
                if (i == 0) {
                    return s;
                }
                if (i == 1) {
                    return lowerFirst(s);
                }
                return s.substring(0, i - 1).toLowerCase() + s.substring(i - 1);
            }
        }
        return s.toLowerCase();
    }

    /**
     * "fooBar_baz" becomes "foo Bar baz" and then "Foo Bar baz". A name that contains any
     * character outside letters, digits and underscore, such as '$', is left unchanged.
     */
    public static @Nullable String splitCamelCase(@Nullable String s) {
        if (s == null || "".equals(s)) {
            return s;
        }
        if (!s.matches("^[A-Za-z0-9_]*$")) {
            return s; // leave all names containing special characters alone
        } else {
            return upperFirst(s.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' '));
        }
    }

    public static boolean startsWithAny(List<String> prefixes, 
                                        String word) {
        return prefixes.stream().anyMatch(word::startsWith);
    }

    public static String prefixNegation(String word,
                                        boolean positive) {
        // The negation is a "!" placed before the word.
        return (positive) ? word : "!" + word;
    }

    public static String[] splitLines(@Nullable String s) {
        if (s == null) {
            return new String[0];
        }
        // A limit of -1 keeps trailing empty strings, so "a\n" gives ["a", ""], and both "\r\n"
        // and "\n" line endings are handled.
        String[] result = s.split("\\r?\\n", -1);
        if (result == null) {
            return new String[0];
        }
        return result;
    }

    // Leaves the score unchanged.
    @Override
    public int scale(TypeDescriptor2 type, Object value, int score) {
        return score;
    }

}
