package com.zalviren.cover.license.api;

import com.zalviren.cover.commons.stream.Feature2;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * This is the root of the API for license management.
 */
public interface LicenseManager2 extends AutoCloseable {
    /* Lifecycle *************************************************************/
    void start();

    @Override
    void close();

    /**
     * Receives an event report; does nothing by default.
     */
    default void onEvent(String category, int code, String message, String messageId) {

    }

    /**
     * Starts the client through the given HTTP proxy; user and password may be null.
     */
    void configureProxy(String host, int port, @Nullable String user, @Nullable String password);

    /* License Management ****************************************************/

    /**
     * Activates the licence key on this machine.
     */
    void setLicenseKey(String licenseKey);

    /**
     * Activates the community edition, with its key when one is known.
     */
    void activateCommunity(@Nullable String licenseKey);

    /**
     * Prepares the offline activation of the key; it takes effect after a restart.
     */
    void activateWithRestart(String licenseKey);

    /**
     * Activates the key again on a machine where an offline activation is in place.
     */
    void reactivate(String licenseKey);

    void refresh();

    void reset();

    void validate();

    LicenseStatus getStatus();

    boolean isEnabled(LicenseFeature2 feature);

    Optional<Integer> getBudget(LicenseFeature2 feature);

    Optional<Integer> getUsage(LicenseFeature2 feature);

    /**
     * @return what is left of the feature's budget; empty when the feature is not counted
     */
    Optional<Integer> getRemaining(LicenseFeature2 feature);

    /**
     * @return whether the feature still has budget left
     */
    boolean hasRemaining(LicenseFeature2 feature);

    /**
     * Adds the given count, which may be negative, to the usage of the feature.
     */
    void addUsage(LicenseFeature2 feature, int count);

    /* License Information ***************************************************/

    Feature2 getFeatureLicense(LicenseFeature2 feature2);

    LicenseInfo getLicenseInfo();

    /* License Consumption ***************************************************/

    void consume(LicenseFeature2 feature);

    void release(LicenseFeature2 feature);

    void setServerUrl(String url);
    void setAppId(String appId);

    void setHardwareId(@Nullable String hardwareId);
}
