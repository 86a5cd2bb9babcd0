package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.commons.stream.Feature2;
import com.zalviren.cover.licensing.model.LicenseFeature2;
import com.zalviren.cover.licensing.model.LicenseProduct;
import com.zalviren.cover.licensing.model.LicenseStatus;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Result of one license status check. Product and settings may be null.
 */
final class LicenseContext {
    final LicenseStatus   licenseStatus;
    final LicenseProduct     product;
    final Feature2      settings;
    /**
     * Per-feature flags, kept in insertion order.
     */
    final Map<LicenseFeature2, Boolean> acknowledgements = new LinkedHashMap<>();

    LicenseContext(final LicenseStatus licenseStatus, final @Nullable LicenseProduct product, final @Nullable Feature2 settings) {
        this.licenseStatus = licenseStatus;
        this.product    = product;
        this.settings        = settings;
    }
}
