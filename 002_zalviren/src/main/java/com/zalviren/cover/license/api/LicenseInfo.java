/*
 * Holds four license details (key, label, owner and edition) as final strings read through
 * getters, so an instance cannot change after construction.
 */
package com.zalviren.cover.license.api;

import com.zalviren.assertion.generator.core.License;
import com.zalviren.cover.commons.license.UnlimitedLicense;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

/**
 * Simple data wrapper for license details.
 */
public final class LicenseInfo {

    /**
     * Shared placeholder with all four strings empty, an UnlimitedLicense consumption type and no
     * expiry.
     */
    public static final LicenseInfo EMPTY = new LicenseInfo("","", "","", new UnlimitedLicense(), null);

    private final String key;
    private final String label;
    private final String owner;
    private final String edition;

    public LicenseInfo(final String key, final String label, final String owner, final String edition, final License.Type consumptionSpec, @Nullable final ZonedDateTime expiry) {
        this.key = key;
        this.label = label;
        this.owner = owner;
        this.edition = edition;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getOwner() {
        return owner;
    }

    public String getEdition() {
        return edition;
    }

}
