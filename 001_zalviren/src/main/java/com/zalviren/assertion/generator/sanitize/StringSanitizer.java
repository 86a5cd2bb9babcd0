/*
 * Rewrites a TIR so that string literals carrying machine-specific text (host addresses, paths
 * under user.dir, user.home, java.home or java.io.tmpdir, name@hex strings and system property
 * values) become deterministic expressions, or are dropped. The constructor builds two rule lists
 * once from the running JVM. rewriteConcat splits one literal by the rule patterns, asks the
 * matching rules for replacements and merges the pieces through ConcatBuilder into one String.join
 * call. transform walks the steps of a deep copy in order, maps each step to its replacement or to
 * null, drops steps that depend on a dropped one, then rebuilds the act steps and records an
 * incompleteness reason when no act or no verify step is left.
 */
package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.commons.matching.PatternTokenizer;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.symbolic.opcodes.ProvenanceHandler;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.Snapshot;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.utils.ReferenceVisitors;
import com.zalviren.tir.utils.AnyValueMatcher;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Sanitize non-deterministic strings.
 *
 * String literals of a TIR are matched against cleanup rules (host addresses, paths rooted at
 * system properties, identity-like strings and system property values). Matched parts are
 * replaced by deterministic expressions, or the string is dropped when no replacement exists.
 * Path properties are tried from the longest value to the shortest.
 */
public class StringSanitizer implements ProvenanceHandler {
    /**
     * Order matters: for a matched token, rewriteConcat uses the first rule in this list whose
     * rewrite is not the same literal back.
     */
    private final List<CleanupRule> rules = new ArrayList<>();
    /**
     * Only applied to literals that are part of the snapshot, which transform passes as
     * fromAssert.
     */
    private final List<CleanupRule> hostRules = new ArrayList<>();

    private StringSanitizer(int level) {
        addNetworkPatterns(hostRules);
        // Longest value first. If user.dir is /home/u/proj and user.home is /home/u, the token
        // /home/u/proj/x matches both file rules, and the user.dir rule wins with the single extra
        // part x.
        List<String> properties = Stream.of("user.dir", "user.home", "java.home", "java.io.tmpdir")
            .filter(propertyName -> System.getProperty(propertyName).length() >= 2)
            .sorted(Comparator.comparingInt(propertyName -> -System.getProperty(propertyName).length()))
            .collect(Collectors.toList());
        // All URI rules come before all file rules.
        properties.stream().map(CleanupRule.UriPathRule::new).forEach(rules::add);
        properties.stream().map(CleanupRule.FilePathRule::new).forEach(rules::add);
        // Its rewrite is always empty, so any literal containing a name@hex match is dropped.
        rules.add(new CleanupRule.EmailRule());
        Set<String> blockedList = Stream.of("sun.os.patch.level","sun.cpu.endian","gopherProxySet")
            .collect(CollectorUtils.toSet());
        Set<String> blockedValues = Stream.of("application").collect(CollectorUtils.toSet());
        // One rule per system property. Values shorter than six characters, blocked names and
        // blocked values get no rule; each remaining rule rewrites a match to
        // System.getProperty(name).
        System.getProperties()
            .stringPropertyNames().stream().map(CleanupRule.SystemPropertyRule::new)
            .filter(r -> r.propertyValue.length() >= 6 && !blockedList.contains(r.propertyName) && !blockedValues.contains(r.propertyValue))
            .forEach(rules::add);
    }

    /**
     * Exact-match rules for the local host address and for every interface address, then fixed
     * private ranges. All are PatternRules, so a match drops the literal. An exception while
     * listing addresses ends the lookup early, but the fixed ranges are still added.
     */
    private static void addNetworkPatterns(List<CleanupRule> result) {
        try {
            result.add(new CleanupRule.PatternRule(Pattern.compile(Pattern.quote(InetAddress.getLocalHost().getHostAddress()))));
            // The raw Enumeration types need the casts below.
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                Enumeration ee = n.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress i = (InetAddress) ee.nextElement();
                    result.add(new CleanupRule.PatternRule(Pattern.compile(Pattern.quote(i.getHostAddress()))));
                }
            }
        } catch (Exception ex) {
            // ignore
        }
        // Define pattern for local and "private" network addresses, so they can be removed
        result.add(new CleanupRule.PatternRule(Pattern.compile("127\\.0\\.\\d+\\.\\d+"))); // loopback
        result.add(new CleanupRule.PatternRule(Pattern.compile("10\\.\\d+\\.\\d+\\.\\d+"))); // class A
        result.add(new CleanupRule.PatternRule(Pattern.compile("172\\.(1[6-9]|2\\d|3[0-1])\\.\\d+\\.\\d+"))); // class B
        result.add(new CleanupRule.PatternRule(Pattern.compile("192\\.168\\.\\d+\\.\\d+"))); // class C
        result.add(new CleanupRule.PatternRule(Pattern.compile("169\\.254\\.\\d+\\.\\d+"))); // link local address
    }

    /**
     * Creates an instance.
     */
    public static StringSanitizer create() {
        // Each call rebuilds the rules from the current system properties and network interfaces.
        return new StringSanitizer(6);
    }

    /**
     * Merges adjacent literal pieces into one literal and keeps the other pieces as separate
     * results, in order. For example "a", "b", getProperty(...), "c" becomes ["ab",
     * getProperty(...), "c"].
     */
    final static class ConcatBuilder {
        private final ClassLoaderProvider context;
        private final List<BlockResult> list = new ArrayList<>();
        private final StringBuilder nextStringBuilder = new StringBuilder();

        public ConcatBuilder(ClassLoaderProvider context) {
            this.context = context;
        }

        public final void add(BlockResult blockResult) {
            Step term = blockResult.getResult();
            assert term.getType().equals(TypeTerms.stringType) : "Arguments of String.join should be strings";
            // A literal piece only extends the pending text; no block result is created yet.
            if (term instanceof ImmediateExpression) {
                String value = (String) ((ImmediateExpression) term).getValue();
                nextStringBuilder.append(value);
            } else {
                // Pending text is flushed before a non-literal piece so that the order is kept,
                // then cleared so it is not emitted twice.
                if (nextStringBuilder.length() != 0) {
                    flushText();
                    nextStringBuilder.setLength(0);
                }
                list.add(blockResult);
            }
        }

        /**
         * Flushes the trailing text. The list is empty if nothing was added.
         */
        public final List<BlockResult> finish() {
            if (nextStringBuilder.length() != 0) {
                flushText();
            }
            return list;
        }

        private void flushText() {
            TestTirBuilder builder = TestTirBuilder.create(context);
            ImmediateExpression nextString = builder.immediate(nextStringBuilder.toString());
            list.add(builder.buildBlockResult(nextString));
        }
    }

    /**
     * Build in a deterministic way the tir corresponding to applying rules match-replace to the value.
     *
     * If the rules can't be applied, returns empty Optional.
     */
    private Optional<BlockResult> rewriteConcat(ClassLoaderProvider context, ImmediateExpression term, boolean fromAssert) {
        // Non-string literals and null strings are returned unchanged.
        if (!term.getType().equals(TypeTerms.stringType) || term.isNull()) {
            return Optional.of(BlockResult.ofStep(term));
        }
        String value = (String) term.getValue();
        List<Pattern> patterns = rules.stream().map(x -> x.pattern).collect(Collectors.toList());
        if (fromAssert) {
            patterns.addAll(hostRules.stream().map(x -> x.pattern).collect(Collectors.toList()));
        }
        // Splits the value into plain TEXT tokens and tokens matched by a pattern.
        List<PatternTokenizer.Token> separatedValue = PatternTokenizer.tokenizeAll(patterns, value);
        // One TEXT token means no pattern matched, so the literal is kept as it is.
        if (separatedValue.size() == 1 && separatedValue.get(0).type == PatternTokenizer.TokenType.TEXT) {
            return Optional.of(BlockResult.ofStep(term));
        }

        Optional<BlockResult> cleanedResult;

        ConcatBuilder concatBuilder = new ConcatBuilder(context);

        for (PatternTokenizer.Token token : separatedValue) {
            TestTirBuilder builder = TestTirBuilder.create(context);
            ImmediateExpression tokenAsString = builder.immediate(token.text);
            if (token.type == PatternTokenizer.TokenType.TEXT) {
                cleanedResult = Optional.of(builder.buildBlockResult(tokenAsString));
            } else {
                // Host address rules are only applied when fromAssert is set.
                List<CleanupRule> applicableRules = this.rules.stream()
                    .filter(r -> r.pattern.matcher(token.text).matches()).collect(Collectors.toList());
                // Host rules go after the regular rules, so they are tried last.
                if (fromAssert) {
                    applicableRules.addAll(this.hostRules.stream()
                        .filter(r -> r.pattern.matcher(token.text).matches()).collect(Collectors.toList()));
                }
                // Stays null only if no rule fully matches the token, which raises the
                // AssertionError below.
                cleanedResult = null;
                // The first result that is empty, non-literal or a different literal is used. If
                // every rule returns the same literal, the last of them is kept.
                for (CleanupRule rule : applicableRules) {
                    cleanedResult = rule.rewrite(context, token.text);
                    if (cleanedResult.isPresent() && cleanedResult.get().getResult() instanceof ImmediateExpression) {
                        String cleanedValue = ((ImmediateExpression) cleanedResult.get().getResult()).toLiteralString();
                        String tokenValue = tokenAsString.toLiteralString();
                        if (cleanedValue.equals(tokenValue)) {
                            // A rule that gives back the same literal is skipped in favour of the next one.
                            continue;
                        }
                    }
                    break;
                }
                if (cleanedResult == null) {
                    throw new AssertionError("replaceItem separator arguments should be strings matching property pattern");
                }
            }
            // One unreplaceable token drops the whole literal. For example "id user@1a2b" yields
            // empty through EmailRule.
            if (!cleanedResult.isPresent()) {
                return Optional.empty();
            }
            concatBuilder.add(cleanedResult.get());
        }
        List<BlockResult> cleanedNodes = concatBuilder.finish();
        if (cleanedNodes.size() == 0) {
            return Optional.of(BlockResult.ofStep(term));
        } else if (cleanedNodes.size() == 1) {
            return Optional.of(cleanedNodes.get(0));
        } else {
            TestTirBuilder builder = TestTirBuilder.create(context);
            // Each piece's helper steps are added so they come before the join.
            cleanedNodes.forEach(builder::addHelper);

            // For example "/home/u/proj/out.txt ok" becomes String.join("",
            // Paths.get(System.getProperty("user.dir"), {"out.txt"}).toString(), " ok").
            Step separator = builder.immediate("");
            Step elements = builder.newArrayLiteral(TypeTerms.stringType,
                cleanedNodes.stream().map(BlockResult::getResult).collect(Collectors.toList()));
            // Return the parts joined with an empty separator.
            return Optional.of(builder.buildBlockResult(
                builder.invokeStatic(String.class,
                    "join",
                    "(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;",
                    separator, elements)));
        }
    }

    @Override
    public final Tir transform(Tir tir) {
        // String literals are rewritten by the cleanup rules. Any other step is kept only if all of
        // its children are kept, with the children replaced by their rewritten forms.

        Tir tirCopy = tir.deepCopy();
        // Literals in the copy's snapshot are treated as assertion values and are also checked
        // against host rules.
        Snapshot snapshot = tirCopy.getSnapshot();

        List<Step> modifiedSteps = new ArrayList<>();
        // Maps each processed step to its replacement, or to null when dropped. A child with no
        // entry also reads as null, so a child must be processed before its parent or the parent
        // is dropped.
        Map<Step, Step> originalToModified = new LinkedHashMap<>();
        for (Step step : tirCopy.getStepList().getSteps()) {
            if (step instanceof ImmediateExpression) {
                Optional<BlockResult> cleanedNode = rewriteConcat(tirCopy.getTypeFactory(), ((ImmediateExpression) step), snapshot.containsStep(step));
                if (!cleanedNode.isPresent()) {
                    originalToModified.put(step, null);
                } else {
                    Step replacement = cleanedNode.get().getResult();
                    // The replacement's own steps take the literal's place in the new step list.
                    modifiedSteps.addAll(cleanedNode.get().getSteps());
                    originalToModified.put(step, replacement);
                }
                continue;
            }

            // Drop this step if any of its children has been dropped.
            List<Step> descendants = AnyValueMatcher.collectChildren(step);
            // A null entry for any child drops this step, so a drop spreads up to every step that
            // depends on it.
            if (descendants.stream().anyMatch(s -> originalToModified.get(s)==null)) {
                originalToModified.put(step, null);
                continue;
            }
            // Rewires each child reference to that child's replacement.
            ReferenceVisitors.accept(step, (parent, child) -> originalToModified.get(child));
            originalToModified.put(step, step);
            modifiedSteps.add(step);
        }

        // The copy's step list is refilled in place with only the kept and replacement steps.
        tirCopy.getStepList().getSteps().clear();
        tirCopy.getStepList().getSteps().addAll(modifiedSteps);

        // Act steps are mapped to their kept versions, and dropped ones are removed.
        List<ActStep> acts = tirCopy.getActSteps().stream()
            .map(actStep -> (ActStep) originalToModified.get(actStep))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        Tir result;
        // No nulls remain after the filter, so this test holds exactly when no act step survived.
        if (acts.stream().noneMatch(Objects::nonNull)) {
            // Every act step depended on a dropped string.
            tir.withIncompletenessReason(new NonDeterministicMethodMessage(
                new InvalidTirException("The call to the method under test has a nondeterministic String.")));
            // The original TIR, not the copy, is returned and carries the reason.
            result = tir;
        } else {
            result = tirCopy.withActSteps(acts);
        }

        // Skipped when the first branch has just set a reason on tir.
        if (!tir.getIncompletenessReason().isPresent() && !result.hasVerifyStep()) {
            // No assertion is left after sanitizing.
            result.withIncompletenessReason(new NonDeterministicMethodMessage(new BaseException(new NoMeaningfulAssertionMessage())));
        }
        return result;
    }
}
