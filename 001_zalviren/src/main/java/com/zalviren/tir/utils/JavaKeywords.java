/*
 * Holds a fixed set of Java reserved words, filled once when the class is initialised, and answers
 * membership queries against it.
 */
package com.zalviren.tir.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides the set of keywords of the Java language.
 *
 * <p>All of these are lowercase.
 */
public final class JavaKeywords {
    /**
     * Insertion order is kept, but only membership is ever read, so the order has no effect on
     * results.
     */
    private static final Set<String> KEYWORDS = new LinkedHashSet<String>();

    static {
        // The set also covers the module words exports, module and requires and the reserved const
        // and goto; the literals true, false and null are not in it.
        KEYWORDS.add("abstract");
        KEYWORDS.add("assert");
        KEYWORDS.add("boolean");
        KEYWORDS.add("break");
        KEYWORDS.add("byte");
        KEYWORDS.add("case");
        KEYWORDS.add("catch");
        KEYWORDS.add("char");
        KEYWORDS.add("class");
        KEYWORDS.add("const");
        KEYWORDS.add("continue");
        KEYWORDS.add("default");
        KEYWORDS.add("do");
        KEYWORDS.add("double");
        KEYWORDS.add("else");
        KEYWORDS.add("enum");
        KEYWORDS.add("exports");
        KEYWORDS.add("extends");
        KEYWORDS.add("final");
        KEYWORDS.add("finally");
        KEYWORDS.add("float");
        KEYWORDS.add("for");
        KEYWORDS.add("goto");
        KEYWORDS.add("if");
        KEYWORDS.add("implements");
        KEYWORDS.add("import");
        KEYWORDS.add("instanceof");
        KEYWORDS.add("int");
        KEYWORDS.add("interface");
        KEYWORDS.add("long");
        KEYWORDS.add("module");
        KEYWORDS.add("native");
        KEYWORDS.add("new");
        KEYWORDS.add("package");
        KEYWORDS.add("private");
        KEYWORDS.add("protected");
        KEYWORDS.add("public");
        KEYWORDS.add("requires");
        KEYWORDS.add("return");
        KEYWORDS.add("short");
        KEYWORDS.add("static");
        KEYWORDS.add("strictfp");
        KEYWORDS.add("super");
        KEYWORDS.add("switch");
        KEYWORDS.add("synchronized");
        KEYWORDS.add("this");
        KEYWORDS.add("throw");
        KEYWORDS.add("throws");
        KEYWORDS.add("transient");
        KEYWORDS.add("try");
        KEYWORDS.add("void");
        KEYWORDS.add("volatile");
        KEYWORDS.add("while");
    }

    /** @return true if this string is a keyword in Java */
    public static boolean isKeyword(String name) {
        // Matching is exact and case-sensitive, so "class" is a keyword but "Class" is not; a null
        // name is simply not found.
        return KEYWORDS.contains(name);
    }
}
