/*
 * Charges the test-creation budget as test generation reports its progress. The constructor checks
 * once whether the CREATE_TESTS license is a ConsumptionLimit; when it is not, every callback does
 * nothing. With a limit, onClassesFound and onClassAnalyzed throw a BaseException carrying
 * LicenseLimitExceededMessage once hasRemaining turns false, and onClassAnalyzed consumes one unit
 * when asked to reserve. onClassEnded adds one unit of usage for a class that ended without a
 * message, and onAnalysisResult takes one unit back for a CombinationException without a message.
 */
package com.zalviren.cover.license;

import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.combiner.combination.CombinationException;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.limit.ConsumptionLimit;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;

import java.util.List;
import java.util.Optional;

/**
 * Enforces the consumption limit of the test creation feature while tests are generated.
 */
public final class LicenseLimitListener implements TestGenerationListener {
    private final LicenseManager2 license;
    /**
     * Fixed at construction, so this listener does not notice a later change in the license type.
     */
    private final boolean consumptionLimited;

    public LicenseLimitListener(final LicenseManager2 license) {
        this.license = license;
        consumptionLimited = license.getFeatureLicense(LicenseFeature2.CREATE_TESTS)
                .getType() instanceof ConsumptionLimit;
    }

    @Override
    public void onClassesFound(final List<Member> members) {
        if (consumptionLimited && !license.hasRemaining(LicenseFeature2.CREATE_TESTS)) {
            /* if we already hit the limit terminate now */
            throw new BaseException(new LicenseLimitExceededMessage());
        }
    }

    @Override
    public void onClassAnalyzed(final ClassUnderTest classUnderTest, final boolean reserveOne) {
        // The remaining budget is checked first, so with no budget left the exception is thrown
        // before consume is called.
        if (consumptionLimited && reserveOne) {
            if (!license.hasRemaining(LicenseFeature2.CREATE_TESTS)) {
                throw new BaseException(new LicenseLimitExceededMessage());
            }
            license.consume(LicenseFeature2.CREATE_TESTS);
        }
    }

    @Override
    public void onClassEnded(
            final ClassUnderTest classUnderTest,
            final Optional<BaseMessage> message,
            final boolean firstTest) {
        if (consumptionLimited && !message.isPresent()) {
            /* count the test as used up front */
            license.addUsage(LicenseFeature2.CREATE_TESTS, 1);
        }
    }

    @Override
    public void onAnalysisResult(final AnalyzerResult analyzerResult) {
        if (analyzerResult.getError() instanceof CombinationException && consumptionLimited) {
            /* a combination error without a message gives one unit of usage back */
            if (!analyzerResult.getMessage().isPresent()) {
                license.addUsage(LicenseFeature2.CREATE_TESTS, -1);
            }
        }
    }
}
