package com.zalviren.cover.detection;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.setup.ConfigKeys;

import java.util.List;

/**
 * Carries options fixed at construction into the fact store. Each fact named in provides has a
 * matching field and a setValue in detect. Adding an option means changing the field, the
 * constructor parameter, the provides list and detect together.
 */
public final class SpecifiedOptionsFacts extends FactDetector {

    // All the specified options to propagate
    private final List<String> allowedJniPrefixes;
    private final boolean sandboxingEnabled;
    private final boolean coverAllEnums;
    private final int fuzzingIterations;
    private final boolean keepNonCompilingTests;
    private final boolean keepNondeterministicTests;
    private final boolean keepPartialTests;
    private final boolean keepTestsWithoutAssertions;
    private final boolean keepTestsWithViolations;
    private final boolean keepThrowingTests;
    private final Timeouts perMethodTimeouts;
    private final boolean skeletonTestsAsFallback;
    private final boolean skeletonTestsOnly;
    private final List<String> activeSpringProfiles;
    private final List<String> springConfigurationClasses;
    private final boolean springIntegrationTests;
    private final List<String> mockClasses; // accepts multiple values for this setting
    private final List<String> mockStaticClasses; // accepts multiple values for this setting
    private final boolean mocksEnabled; // setting that accepts a boolean flag
    private final List<String> warningsToSuppress;

    private final boolean inlineActIntoAssert;
    private final boolean inlineArrangeIntoActAssert;
    private final boolean inlineChainedMemberAccesses;
    private final boolean inlineConstructors;
    private final boolean inlineImmediateValues;
    private final boolean joinSimpleTests;
    private final boolean showSectionComments;
    private final boolean stopOnFirstSuccess;

    /**
     * Parameters are positional and most are boolean. Swapping two of them still compiles but
     * publishes the wrong value.
     */
    public SpecifiedOptionsFacts(
            List<String> allowedJniPrefixes,
            boolean sandboxingEnabled,
            boolean coverAllEnums,
            int fuzzingIterations,
            boolean keepNonCompilingTests,
            boolean keepNondeterministicTests,
            boolean keepPartialTests,
            boolean keepTestsWithoutAssertions,
            boolean keepTestsWithViolations,
            boolean keepThrowingTests,
            Timeouts perMethodTimeouts,
            boolean skeletonTestsAsFallback,
            boolean skeletonTestsOnly,
            List<String> activeSpringProfiles,
            List<String> springConfigurationClasses,
            boolean springIntegrationTests,
            List<String> mockClasses,
            List<String> mockStaticClasses,
            boolean mocksEnabled,
            List<String> warningsToSuppress,
            boolean inlineActIntoAssert,
            boolean inlineArrangeIntoActAssert,
            boolean inlineChainedMemberAccesses,
            boolean inlineConstructors,
            boolean inlineImmediateValues, boolean joinSimpleTests, boolean showSectionComments, boolean stopOnFirstSuccess) {
        // Every fact listed here is set unconditionally in detect. A fact listed here but not set
        // there would stay without a result.
        super(
                builder()
                        .provides(CommonsFacts.SPECIFIED_ALLOWED_JNI_PREFIXES,
                                CommonsFacts.SPECIFIED_SANDBOXING_ENABLED,
                                CommonsFacts.SPECIFIED_COVER_ALL_ENUMS,
                                CommonsFacts.SPECIFIED_FUZZING_ITERATIONS,
                                CommonsFacts.SPECIFIED_KEEP_NON_COMPILING_TESTS,
                                CommonsFacts.SPECIFIED_KEEP_NONDETERMINISTIC_TESTS,
                                CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS,
                                CommonsFacts.SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS,
                                CommonsFacts.SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS,
                                CommonsFacts.SPECIFIED_KEEP_THROWING_TESTS,
                                CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS,
                                CommonsFacts.SPECIFIED_SKELETON_TESTS_AS_FALLBACK,
                                CommonsFacts.SPECIFIED_SKELETON_TESTS_ONLY,
                                CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES,
                                CommonsFacts.SPECIFIED_SPRING_CONFIGURATION_CLASSES,
                                CommonsFacts.SPECIFIED_SPRING_INTEGRATION_TESTS,
                                ConfigKeys.SPECIFIED_MOCK_CLASSES,
                                ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES,
                                ConfigKeys.SPECIFIED_MOCKS_ENABLED,
                                CommonsFacts.SPECIFIED_WARNINGS_TO_SUPPRESS,
                                CommonsFacts.SPECIFIED_INLINE_ACT_INTO_ASSERT,
                                CommonsFacts.SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT,
                                CommonsFacts.SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES,
                                CommonsFacts.SPECIFIED_INLINE_CONSTRUCTORS,
                                CommonsFacts.SPECIFIED_INLINE_IMMEDIATE_VALUES,
                                CommonsFacts.SPECIFIED_JOIN_SIMPLE_TESTS,
                                CommonsFacts.SPECIFIED_SHOW_SECTION_COMMENTS,
                                CommonsFacts.SPECIFIED_STOP_ON_FIRST_SUCCESS));
        // List and Timeouts arguments are stored by reference. The same instances are what detect
        // publishes.
        this.allowedJniPrefixes = allowedJniPrefixes;
        this.sandboxingEnabled = sandboxingEnabled;
        this.coverAllEnums = coverAllEnums;
        // The fuzzingIterations argument is stored as given
        this.fuzzingIterations = fuzzingIterations;
        this.keepNonCompilingTests = keepNonCompilingTests;
        this.keepNondeterministicTests = keepNondeterministicTests;
        this.keepPartialTests = keepPartialTests;
        this.keepTestsWithoutAssertions = keepTestsWithoutAssertions;
        this.keepTestsWithViolations = keepTestsWithViolations;
        this.keepThrowingTests = keepThrowingTests;
        this.perMethodTimeouts = perMethodTimeouts;
        this.skeletonTestsAsFallback = skeletonTestsAsFallback;
        this.skeletonTestsOnly = skeletonTestsOnly;
        this.activeSpringProfiles = activeSpringProfiles;
        this.springConfigurationClasses = springConfigurationClasses;
        this.springIntegrationTests = springIntegrationTests;
        this.mockClasses = mockClasses;
        this.mockStaticClasses = mockStaticClasses;
        this.mocksEnabled = mocksEnabled;
        this.warningsToSuppress = warningsToSuppress;
        this.inlineActIntoAssert = inlineActIntoAssert;
        this.inlineArrangeIntoActAssert = inlineArrangeIntoActAssert;
        this.inlineChainedMemberAccesses = inlineChainedMemberAccesses;
        this.inlineConstructors = inlineConstructors;
        this.inlineImmediateValues = inlineImmediateValues;
        this.joinSimpleTests = joinSimpleTests;
        this.showSectionComments = showSectionComments;
        this.stopOnFirstSuccess = stopOnFirstSuccess;
    }

    @Override
    public final void detect(FactStore factStore, ProgressListener listener) {
        CommonsFacts.SPECIFIED_ALLOWED_JNI_PREFIXES.setValue(factStore, allowedJniPrefixes);
        CommonsFacts.SPECIFIED_SANDBOXING_ENABLED.setValue(factStore, sandboxingEnabled);
        CommonsFacts.SPECIFIED_COVER_ALL_ENUMS.setValue(factStore, coverAllEnums);
        // Publishes the value that was passed to the constructor.
        CommonsFacts.SPECIFIED_FUZZING_ITERATIONS.setValue(factStore, fuzzingIterations);
        CommonsFacts.SPECIFIED_KEEP_NON_COMPILING_TESTS.setValue(factStore, keepNonCompilingTests);
        CommonsFacts.SPECIFIED_KEEP_NONDETERMINISTIC_TESTS.setValue(factStore, keepNondeterministicTests);
        CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS.setValue(factStore, keepPartialTests);
        CommonsFacts.SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS.setValue(factStore, keepTestsWithoutAssertions);
        CommonsFacts.SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS.setValue(factStore, keepTestsWithViolations);
        CommonsFacts.SPECIFIED_KEEP_THROWING_TESTS.setValue(factStore, keepThrowingTests);
        CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS.setValue(factStore, perMethodTimeouts);
        CommonsFacts.SPECIFIED_SKELETON_TESTS_AS_FALLBACK.setValue(factStore, skeletonTestsAsFallback);
        CommonsFacts.SPECIFIED_SKELETON_TESTS_ONLY.setValue(factStore, skeletonTestsOnly);
        CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES.setValue(factStore, activeSpringProfiles);
        CommonsFacts.SPECIFIED_SPRING_CONFIGURATION_CLASSES.setValue(factStore, springConfigurationClasses);
        CommonsFacts.SPECIFIED_SPRING_INTEGRATION_TESTS.setValue(factStore, springIntegrationTests);
        ConfigKeys.SPECIFIED_MOCK_CLASSES.setValue(factStore, mockClasses);
        // MockitoFacts reads this list. An empty list there sets staticMocking to false without
        // inspecting the classpath.
        ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES.setValue(factStore, mockStaticClasses);
        ConfigKeys.SPECIFIED_MOCKS_ENABLED.setValue(factStore, mocksEnabled);
        CommonsFacts.SPECIFIED_WARNINGS_TO_SUPPRESS.setValue(factStore, warningsToSuppress);
        CommonsFacts.SPECIFIED_INLINE_ACT_INTO_ASSERT.setValue(factStore, inlineActIntoAssert);
        CommonsFacts.SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT.setValue(factStore, inlineArrangeIntoActAssert);
        CommonsFacts.SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES.setValue(factStore, inlineChainedMemberAccesses);
        CommonsFacts.SPECIFIED_INLINE_CONSTRUCTORS.setValue(factStore, inlineConstructors);
        CommonsFacts.SPECIFIED_INLINE_IMMEDIATE_VALUES.setValue(factStore, inlineImmediateValues);
        CommonsFacts.SPECIFIED_JOIN_SIMPLE_TESTS.setValue(factStore, joinSimpleTests);
        CommonsFacts.SPECIFIED_SHOW_SECTION_COMMENTS.setValue(factStore, showSectionComments);
        CommonsFacts.SPECIFIED_STOP_ON_FIRST_SUCCESS.setValue(factStore, stopOnFirstSuccess);
    }
}
