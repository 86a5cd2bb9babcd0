package com.zalviren.cover.support;

import com.zalviren.tir2jdt.JdtSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JavaSourceInfo {
    private final String javaName;
    private final String path;
    private final JdtSource typeInfo;

    public enum TokenType {
        TEXT, SEPARATOR
    }

    public static final class Token {
        public final TokenType type;
        public final String text;

        private Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }

        public static Token text(String text) {
            return new Token(TokenType.TEXT, text);
        }

        public static Token separator(String text) {
            return new Token(TokenType.SEPARATOR, text);
        }
    }

    /**
     * max() with this comparator picks the smallest start. If two matches start at the same place,
     * it picks the largest end. For example, matches 5..7 and 5..9 select 5..9.
     */
    private static Optional<Matcher> findBestMatch(List<Matcher> matchers, int start) {
        // prefer the earliest match, and the longest one among matches
        // that start at the same position
        Comparator<Matcher> comparator =  (m1, m2) -> {
            if (m1.start() == m2.start()) {
                return m1.end() - m2.end();
            }
            return m2.start() - m1.start();
        };
        // find(start) resets each matcher. The chosen matcher keeps the state of this search, and
        // start(), end() and group() read from that state.
        return matchers.stream().filter(m -> m.find(start)).max(comparator);
    }


    public static List<Token> tokenize(List<Pattern> patterns, String text) {
        List<Token> tokens = new ArrayList<>();
        List<Matcher> matchers = patterns.stream()
                .map(p -> p.matcher(text)).collect(Collectors.toList());
        Optional<Matcher> found;
        int index = 0;
        // Patterns must not match empty text. A zero-length match leaves index unchanged, so the
        // same match would be found again forever.
        while ((found = findBestMatch(matchers, index)).isPresent()) {
            tokens.add(Token.text(text.substring(index, found.get().start())));
            tokens.add(Token.separator(found.get().group()));
            index = found.get().end();
        }
        // The result always alternates text and separator and ends with text, so it has 2n+1
        // tokens. For example, "a,b" with "," gives [a][,][b]. Text tokens may be empty.
        tokens.add(Token.text(text.substring(index)));
        return tokens;
    }

    public JavaSourceInfo(List<String> imports,
                          List<String> staticImports,
                          List<String> extraImports,
                          List<String> extraStaticImports,
                          String prefixLines,
                          String suffixLines,
                          String tailAdditionalLines,
                          String javaName,
                          String path,
                          JdtSource typeInfo) {
        stripImports(imports);
        stripImports(staticImports);
        this.javaName = javaName;
        this.path = path;
        this.typeInfo = typeInfo;
    }

    public String getQualifiedName() {
        // Every occurrence of "java::" is removed, not only a leading one.
        return javaName.replace("java::", "");
    }

    public String getSimpleName() {
        // For example, "src/Foo.java" gives "Foo".
        return Paths.get(path).getFileName().toString().replace(".java", "");
    }

    public String getPackageName() {
        String qualified = getQualifiedName();
        // The last two segments are removed. For example, "com.x.Foo.bar" gives "com.x".
        // "com.Foo", or a name without dots, gives "".
        int p = qualified.lastIndexOf(".") - 1;
        p = qualified.lastIndexOf(".", p);
        if (p > 0) {
            return qualified.substring(0, p);
        }
        return "";
    }

    public JdtSource getTypeInfo() {
        return typeInfo;
    }

    private static List<String> stripImports(List<String> imports) {
        List<String> stripped = new ArrayList<>();
        for (String i : imports) {
            // For example, "import a.B;" becomes "a.B". Every ";" in the string is removed.
            String s = i.replace("import ", "").replace(";", "");
            stripped.add(s);
        }
        return stripped;
    }
}
