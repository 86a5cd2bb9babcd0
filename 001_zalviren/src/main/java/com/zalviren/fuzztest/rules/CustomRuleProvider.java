package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.Marker;

/** Support {@link MemberProvider} for the generation of values from custom input rules. */
public class CustomRuleProvider implements MemberProvider {
    private static final Logger log = LogSupport.getLogger(CustomRuleProvider.class);
    private static final Marker marker = LogSupport.getVerboseMarker();
    private final Path rulesDir;
    private final TypeGeneratorRegistry ruleLoader;
    /**
     * Names of file-based rules already logged. It keeps the message to once per provider instance
     * and grows with the number of distinct rule files.
     */
    private final Set<String> loggedRules = new LinkedHashSet<>();
    private int baseWeight;

    public CustomRuleProvider(final Path rulesDir, final ClassLoaderProvider loader, int weight) {
        this.rulesDir = rulesDir;
        this.baseWeight = weight;
        this.ruleLoader = new TypeGeneratorRegistry(rulesDir, loader);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Each custom rule for the given type that accepts the request builds a value, which is
     * returned as a {@link RankedMember} with the base weight plus the rule's own priority. Rules
     * read from a file are logged once.
     */
    @Override
    public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest vr) {

        // Rules whose filter rejects the request are dropped here, so they are neither logged nor
        // built.
        final List<CustomInputRule> generationRules =
                ruleLoader.generatorsFor(type).stream()
                        .filter(g -> g.accepts(vr, rulesDir))
                        .collect(Collectors.toList());
        for (final CustomInputRule rule : generationRules) {
            // Rules not read from a file have a null file and are never logged.
            if (rule.file != null) {
                String fileName = rule.toString();
                // Set.add returns false for a name already present, so later uses of the same rule
                // are not logged again.
                if (loggedRules.add(fileName)) {
                    log.info(marker, "Using custom input rule: {}", fileName);
                }
            }
        }

        // Each accepted rule yields one member, in the order generatorsFor returned them. The rank
        // is base weight plus the rule's priority; for example, a weight of 100 and a priority of
        // 0 gives 100.
        return generationRules.stream()
                .map(g -> Pair.of(g.buildRule(type, vr), g.getPriority()))
                .map(
                        pair ->
                                new RankedMember(
                                        pair.first,
                                        this.baseWeight + pair.second,
                                        this))
                .collect(Collectors.toList());
    }
}
