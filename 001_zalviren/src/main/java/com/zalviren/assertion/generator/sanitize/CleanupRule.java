package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.commons.matching.PatternTokenizer;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A cleanup rule, matches a pattern, and can replace things by a
 * more user-friendly term (or removing them totally).
 */
abstract public class CleanupRule {
    /**
     * Must be set by each subclass constructor before the rule is used.
     */
    public Pattern pattern;

    protected abstract Optional<BlockResult> rewrite(ClassLoaderProvider context, String value);

    @Override
    public String toString() {
        return "StringCleanupRule{" +
            "pattern=" + pattern +
            '}';
    }

    public static final class SystemPropertyRule extends CleanupRule{
        public final String propertyName;
        public final String propertyValue;

        /**
         * The property must be set when the rule is built, since its value is quoted into the
         * pattern.
         */
        SystemPropertyRule(String propertyName) {
            this.propertyName = propertyName;
            this.propertyValue = System.getProperty(propertyName);
            this.pattern = Pattern.compile(Pattern.quote(propertyValue));
        }

        @Override
        public final Optional<BlockResult> rewrite(ClassLoaderProvider context, String value) {
            TestTirBuilder builder = TestTirBuilder.create(context);
            Step argument = builder.immediate(propertyName);
            return Optional.of(builder.buildBlockResult(builder.invokeStatic(
                System.class,
                "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;", argument)));
        }

        @Override
        public final String toString(){
            return "SystemGetProperty{" +
                "propertyName='" + propertyName + '\'' +
                ", propertyValue='" + propertyValue + '\'' +
                ", pattern=" + pattern +
                '}';
        }
    }

    /**
     * Matches a dotted word followed by '@' and 2 to 8 hex digits.
     */
    public static final class EmailRule extends CleanupRule {
        /**
         * This matches text like the default Object.toString output, class name @ hex hash. The
         * trailing group can consume one extra character, which becomes part of the match.
         */
        EmailRule() {
            // word characters (letters, digits, underscore, or dot) followed by @,
            // followed by 2 to 8 hex digits, then the end of the text or a character that is neither a word character nor a dot.
            pattern = Pattern.compile("[\\w.]+@[0-9a-f]{2,8}(\\z|[^\\w.])");
        }

        // Matches cannot be rewritten.
        @Override
        public final Optional<BlockResult> rewrite(ClassLoaderProvider context, String value) {
            return Optional.empty();
        }
    }

    /**
     * Every match of the pattern drops the whole string.
     */
    public static final class PatternRule extends CleanupRule {
        PatternRule(Pattern pattern) {
            this.pattern = pattern;
        }

        // Matches cannot be rewritten.
        @Override
        public final Optional<BlockResult> rewrite(ClassLoaderProvider context, String value) {
            return Optional.empty();
        }
    }

    /**
     * A rule for paths rooted at the value of a system property.
     *
     * A match is rewritten to a path built from System.getProperty(propertyName)
     * and the remaining path parts of the matched string.
     */
    public static abstract class PathRule extends CleanupRule {
        String propertyName;
        String separator;
        int prefixLength;

        @Override
        public final Optional<BlockResult> rewrite(ClassLoaderProvider context, String value) {
            // The property root is cut off, and the remaining non-empty parts between separators
            // become extra path names. For example, with user.home "/home/u", the value
            // "/home/u/a/b/" gives parts a and b, which are rebuilt as
            // Paths.get(getProperty("user.home"), "a", "b") with the trailing separator added
            // back.
            String suffix = value.substring(prefixLength);
            List<String> extraParts = PatternTokenizer.tokenize(Pattern.compile(Pattern.quote(separator)), suffix)
                .stream().skip(1).filter(p -> p.type == PatternTokenizer.TokenType.TEXT && !p.text.isEmpty())
                .map(p -> p.text).collect(Collectors.toList());
           // The second argument is ignored by SystemPropertyRule.rewrite.
           Optional<BlockResult> base = new SystemPropertyRule(propertyName).rewrite(context, System.getProperty(propertyName));
           assert  base.isPresent() : String.format("Expected %s is present", base);

            boolean keepSeparator = value.endsWith(separator);
            if (extraParts.isEmpty() && this instanceof UriPathRule) {
                // The URI of the root already ends with '/', so only a separator past it is added back.
                keepSeparator = suffix.length() > separator.length();
            }

            TestTirBuilder builder = TestTirBuilder.create(context);
            // The base's steps are added first, so the getProperty result is defined before
            // Paths.get uses it.
            builder.addHelper(base.get());
            Step getBaseFolder = base.get().getResult();
            List<Step> extraParameters = extraParts.stream().map(builder::immediate).collect(Collectors.toList());
            Step arrayTerm = builder.newArrayLiteral(TypeTerms.stringType, extraParameters);
            Step getFilePath = builder.invokeStatic(Paths.class, "get",
                "(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;", getBaseFolder, arrayTerm);
            // A trailing separator is not kept by Path, so it is passed on to be added back.
            return Optional.of(buildPath(builder, getFilePath, keepSeparator));
        }

        /**
         * Builds a result of turning the path into a string.
         *
         * @param builder the TIR builder, with previous steps added.
         * @param file builder result corresponding to a java.nio.file.Path built with a statement like <code>Paths.get(&lt;system-property&gt;, &lt;extra-part*&gt;)</code>
         * @param keepDirectorySeparator true if there was a trailing separator, to be re-added
         * @return a block result carrying the string equivalent.
         */
        abstract BlockResult buildPath(TestTirBuilder builder, Step file, boolean keepDirectorySeparator);
    }

    /**
     * Sanitizer rule for "rooted" file paths, as a file system path.
     */
    static public final class FilePathRule extends PathRule {
        public FilePathRule(String propertyName) {
            this.propertyName = propertyName;
            this.separator = File.separator;
            // The value is normalised through Path, so it matches how a Path renders the root, and
            // prefixLength is taken from that form.
            String value = Paths.get(System.getProperty(propertyName)).toString();
            // The pattern is the root, then any separator-prefixed names, then an optional
            // trailing separator.
            pattern = Pattern.compile(Pattern.quote(value) + "(" + Pattern.quote(separator) + "[\\w-+.~]+)*(" + Pattern.quote(separator) +")?");
            prefixLength = value.length();
        }

        @Override
        final BlockResult buildPath(TestTirBuilder builder, Step file, boolean keepDirectorySeparator) {

            ActStep actStep = builder.invokeInstance(Bound.of(Path.class).toTypeTerm(),
                "toString", "()Ljava/lang/String;", file);
            if (keepDirectorySeparator) {
                StaticFieldGetTerm separator = builder.staticFieldGet(
                    builder.getSymbolTable().resolveType(File.class.getName()), "separator", true);
                Step concatResult = builder.invokeInstance(TypeTerms.stringType, "concat", "(Ljava/lang/String;)Ljava/lang/String;",
                    actStep, separator);
                return builder.buildBlockResult(concatResult);
            } else {
                return builder.buildBlockResult(actStep);
            }
        }
    }

    /**
     * Sanitizer rule for "rooted" file paths, as an URI.
     */
    static public final class UriPathRule extends PathRule {
        public UriPathRule(String propertyName) {
            this.propertyName = propertyName;
            String value = Paths.get(System.getProperty(propertyName)).toUri().toString();
            this.separator = "/";
            // The names right after the root's '/' need no leading separator here, because the
            // root already ends with one.
            pattern = Pattern.compile(Pattern.quote(value) + "[\\w-+.~]*(" + Pattern.quote(separator) + "[\\w-+.~]+)*(" + Pattern.quote(separator) +")?");
            prefixLength = value.length() - 1; // -1 for keeping the '/'.
        }

        @Override
        final BlockResult buildPath(TestTirBuilder builder, Step file, boolean keepDirectorySeparator) {
            ActStep getUri = builder.invokeInstance(Bound.of(Path.class).toTypeTerm(),
                "toUri", "()Ljava/net/URI;", file);
            ActStep getUriString = builder.invokeInstance(Bound.of(URI.class).toTypeTerm(),
                "toString", "()Ljava/lang/String;", getUri);
            if (keepDirectorySeparator) {
                // The URI separator is always '/', so a literal is used instead of File.separator.
                Step separatorString = builder.immediate(separator);
                Step concatResult = builder.invokeInstance(TypeTerms.stringType, "concat", "(Ljava/lang/String;)Ljava/lang/String;",
                    getUriString, separatorString);
                return builder.buildBlockResult(concatResult);
            } else {
                return builder.buildBlockResult(getUriString);
            }
        }
    }
}
