/*
 * Holds the result of one license status query: the status, plus product details and settings,
 * either of which may be null.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.commons.stream.Feature2;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseInfo;
import com.zalviren.cover.license.api.LicenseStatus;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

final class LicenseContext {
    final LicenseStatus   licenseStatus;
    final LicenseInfo        product;
    final Feature2      settings;
    /**
     * The only mutable member; it starts empty and keeps features in insertion order.
     */
    final Map<LicenseFeature2, Boolean> acknowledgements = new LinkedHashMap<>();

    LicenseContext(final LicenseStatus licenseStatus, final @Nullable LicenseInfo product, final @Nullable Feature2 settings) {
        this.licenseStatus = licenseStatus;
        this.product    = product;
        this.settings        = settings;
    }
}
