package com.zalviren.cover.licensing;

import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.utils.Configuration2;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.model.LicenseFeature;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class LicenseHelper {
    private static final Logger logger = LogConfig.getLoggerFor(LicenseHelper.class);

    /**
     * Shared identity provider; toString gives it a short label for display.
     */
    public final static IdentityProvider identityProvider = new IdentityProvider() {

        @Override
        public final String getKey() {
            return "XYZXYZXYZXYZXYZ";
        }

        @Override
        public final String toString() {
            return "HA_ID";
        }
    };

    /**
     * Returns the license directory.
     *
     * @return the directory which contains files with license information. It
     *         contains the hidden sub directory managed by license spring for saving
     *         and manipulating an offline license. It doesn't mean however that such
     *         an offline license is always present.
     */
    public static Path getLicenseDirectory() {
        // The license directory is the configured sub-directory under the user's home directory.
        final Path userDirectory = Paths.get(FileUtils.getUserDirectoryPath());
        final Path licenseDirectory = userDirectory.resolve(Configuration2.diffblueDirectory);
        return licenseDirectory;
    }

    @SneakyThrows
    public static Path createLicenseDirectory() {
        final Path licenseDirectoryPath = getLicenseDirectory();
        // createDirectories does nothing if the directory already exists. @SneakyThrows rethrows
        // its IOException unchecked.
        Files.createDirectories(licenseDirectoryPath);
        return licenseDirectoryPath;
    }

    static Optional<LicenseFeature> findFeature(License license, LicenseFeature2 requested) {
        // Matches on feature code and returns the first match. The result is empty when the
        // license lists no such feature.
        return license
            .getData()
            .getProductFeatures()
            .stream()
            .filter(
                feature -> feature
                    .getCode()
                    .equals(requested
                        .getCode()))
            .findFirst();
    }

    /**
     * Reset {@link LicenseManager} as a Singleton
     */
    public static void resetLicenseManager() {
        try {
            // Clears the private static field "instance" by reflection. If the field is missing or
            // inaccessible, this silently does nothing.
            final Field instance = LicenseManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            // eat the exceptions and return silently
        }
    }

    /**
     * Static helpers only; not to be instantiated.
     */
    private LicenseHelper() {
    }
}
