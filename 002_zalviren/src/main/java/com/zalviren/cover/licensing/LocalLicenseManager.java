/*
 * Counts feature consumption locally against a batch reserved from the licensing server, so that
 * not every use needs a server call. reserveConsumption books up to BATCH_SIZE units into
 * pendingConsumption, consumeFeature draws from that pool and books more when it runs short, and
 * releaseConsumption hands unused units back by booking a negative amount. Each booking goes
 * through increaseFeatureConsumption on the inherited licenseManager and then syncConsumptions,
 * which pushes that object's private local counters to the server and rechecks the license.
 * applyConfiguration installs a JVM shutdown hook that releases the pending CREATE_TESTS units,
 * and close removes it.
 */
package com.zalviren.cover.licensing;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.licensing.OfflineLicenseNotActivatedMessage;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.licensespring.IdentityProvider;
import com.licensespring.LicenseManager;
import com.licensespring.LicenseSpringConfiguration.ClientConfigurationBuilder;
import com.licensespring.model.LicenseFeature;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * <p>
 * This class uses {@link LicenseManager} to talk to the licencing server, its
 * primary function is to manage local consumptions. It reserves a batch of
 * consumptions from the server and counts locally up to this number.
 * </p>
 * <p>
 * A shutdown hook is installed such that on termination the unused reserved
 * consumption is released back to the server.
 * </p>
 */
@SuppressWarnings("PMD.DoNotUseThreads")
public class LocalLicenseManager extends LicenseManagerBase {

    public LocalLicenseManager(AnalyticsSink analyticsSink) {
        super(analyticsSink, false, DEFAULT_IDENTITY_PROVIDER);
    }

    public LocalLicenseManager(AnalyticsSink analyticsSink, IdentityProvider identityProvider) {
        super(analyticsSink, false, identityProvider);
    }

    @Override
    public final void initialize() {
        // Applies the default client configuration to the LicenseManager singleton; because
        // applyConfiguration is overridden here, this also installs the shutdown hook.
        final ClientConfigurationBuilder configurationBuilder = LicenseConfigurations.configurationBuilder();
        applyConfiguration(LicenseManager.getInstance(), configurationBuilder);
    }

    @Override
    public final void configureProxy(final String host, final int port, @Nullable final String user,
                                     @Nullable final String password) {
        // Starts from the same default builder as initialize and adds proxy settings; user and
        // password may be null. Calling this after initialize applies the configuration again, but
        // the hook guard keeps a single shutdown hook.
        final ClientConfigurationBuilder configurationBuilder = LicenseConfigurations.configurationBuilder()//
            .proxyHost(host)//
            .proxyPort(port)//
            .proxyUser(user)//
            .proxyPass(password);
        applyConfiguration(LicenseManager.getInstance(), configurationBuilder);
    }

    @Override
    final void applyConfiguration(final LicenseManager manager, final ClientConfigurationBuilder configurationBuilder) {
        super.applyConfiguration(manager, configurationBuilder);
        // Runs after the base configuration, so if the base call throws, no hook is installed.
        installShutdownHook();
    }

    @Override
    public void close() {
        super.close();
        // Clearing the field lets a later applyConfiguration install a fresh hook; when no hook
        // was installed, only the base close runs.
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
            debugLog("Shutdown hook removed");
        }
    }

    @Override
    public final void validateLicense() {
        // Local counts are synced before the license check so that the check sees them. Without a
        // license object, an activated generator is an error, while a non-activated one returns
        // without doing anything.
        SafeExecutor.run(() -> {
            if (licenseManager != null) {
                syncConsumptions();
                licenseManager = licenseChecker.checkLicense(licenseManager);
            } else if (GeneratorUtils.isActivated()) {
                throw new BaseException(new OfflineLicenseNotActivatedMessage());
            }
            return null;
        }, exceptionTranslator::callAndTranslate, null);
    }

    @Override
    public final void activateLicense(@Nullable String licenseKey) {
        // MDC is thread-local, so the caller's context is copied here and restored inside the
        // callable, which keeps the log context should the callable run on another thread.
        final Map<String, String> loggingContext = MDC.getCopyOfContextMap();
        SafeExecutor.run(() -> {
            if (loggingContext != null) {
                MDC.setContextMap(loggingContext);
            }
            GeneratorUtils.setPhase(Phase.LICENSING_PHASE);
            // Inside the callable, storage is first initialized in the created license directory.
            // The machine id is then read from a LicenseActivation that try-with-resources closes
            // at once, and only after that is the key stored and the activation sent with that id.
            LicenseStorage.initialize(LicenseHelper.createLicenseDirectory());
            final String machineId;
            try (LicenseActivation licenseActivation = new LicenseActivation(DEFAULT_IDENTITY_PROVIDER.getKey())) {
                machineId = licenseActivation.getMachineId();
            }
            logger.info(marker, "activating CE License Key");
            super.storeLicenseKey(licenseKey);
            super.activate(machineId);
            return null;
        }, exceptionTranslator::callAndTranslate, null);
    }

    @Override
    public final Optional<Integer> getMaxConsumption(LicenseFeature2 feature) {
        // Empty when the current license has no feature with this code.
        return SafeExecutor.run(() -> currentFeature(feature)
                .map(LicenseFeature::getMaxConsumption), exceptionTranslator::callAndTranslate, null);
    }

    @Override
    public final Optional<Integer> getRemainingConsumption(LicenseFeature2 feature) {
        // Remaining is max minus consumed, where consumed subtracts pendingConsumption because
        // reserved units are already booked on the server but not yet used. Example: max 100,
        // total 40, local 5 and pending 10 give consumed 35 and remaining 65.
        final Optional<Integer> maxOpt = getMaxConsumption(feature);
        final Optional<Integer> consumedOpt = SafeExecutor.run(() -> {
            final Optional<LicenseFeature> featureOpt;
            if (!(featureOpt = currentFeature(feature)).isPresent()) {
                return Optional.empty();
            }
            // Consumed = total known to the license + locally counted ones, minus the reserved but unused ones
            final int localConsumptions = licenseManager.getLocalFeatureConsumptions().getOrDefault(feature.getCode(), 0);
            return Optional.of(featureOpt.get().getTotalConsumptions() + localConsumptions - pendingConsumption);
        }, exceptionTranslator::callAndTranslate, null);
        // Either side being empty, such as a feature missing from the license, makes the result
        // empty.
        if (!maxOpt.isPresent() || !consumedOpt.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(maxOpt.get() - consumedOpt.get());
    }

    @Override
    public final boolean hasConsumptionLeft(LicenseFeature2 feature) {
        // An unknown remaining count is treated as no consumption left.
        return getRemainingConsumption(feature)
            .map(remaining -> remaining > 0)
            .orElse(false);
    }

    /**
     * Units booked per reservation, and also added on top of any shortfall in consumeFeature.
     */
    final static private int BATCH_SIZE = 10;

    @Override
    public final void reserveConsumption(LicenseFeature2 feature) {
        // A pool that still holds units is not topped up, so repeated calls book at most one batch
        // until it is used.
        if (pendingConsumption > 0) {
            return;
        }
        reserveFeatureConsumption(feature, BATCH_SIZE);
    }

    private void reserveFeatureConsumption(LicenseFeature2 feature, int amount) {
        final Optional<Integer> availableOpt;
        if (!(availableOpt = getRemainingConsumption(feature)).isPresent()) {
            return;
        }
        final int available = availableOpt.get();
        // The booking is capped by what the license still allows: with 10 requested and 3
        // remaining, 3 are booked; with none remaining, nothing happens.
        final int reservation = Math.min(amount, available);
        if (reservation == 0) {
            return;
        }
        try {
            SafeExecutor.run(() -> {
                licenseManager.increaseFeatureConsumption(feature.getCode(), reservation);
                syncConsumptions();
                return null;
            }, exceptionTranslator::callAndTranslate, null);
        } catch (BaseException base) {
            // Perform local counting if call to backend fails
        }
        // Added even when the server call failed, so local counting continues from the intended
        // reservation.
        pendingConsumption += reservation;
    }

    @Override
    public final void releaseConsumption(LicenseFeature2 feature) {
        if (pendingConsumption <= 0) {
            return;
        }
        final int toRelease = pendingConsumption;
        // Zeroed before the server call, so a failed release or a second call, such as the
        // shutdown hook after an explicit release, does not return the same units again.
        pendingConsumption = 0;
        try {
            SafeExecutor.run(() -> {
                licenseManager.increaseFeatureConsumption(feature.getCode(), -toRelease);
                syncConsumptions();
                return null;
            }, exceptionTranslator::callAndTranslate, null);
        } catch (BaseException base) {
            // do nothing
        }
    }

    @Override
    public final void consumeFeature(final LicenseFeature2 feature, final int amount) {
        // Fast path: enough reserved units are taken from the pool without any server call.
        if (pendingConsumption >= amount) {
            pendingConsumption -= amount;
            return;
        }
        if (!hasConsumptionLeft(feature)) {
            return;
        }
        // Present here because hasConsumptionLeft is only true for a present value above zero.
        final int remaining = getRemainingConsumption(feature).get();
        final int toConsume = Math.min(amount, remaining);
        if (toConsume > pendingConsumption) {
            // Books the shortfall plus a fresh batch. Example: pending 4, amount 6 and remaining
            // 20 book 2 + 10 = 12, leaving 16 pending before 6 are taken, so 10 stay reserved.
            final int toBook = (toConsume - pendingConsumption) + BATCH_SIZE;
            reserveFeatureConsumption(feature, toBook);
        }
        pendingConsumption -= toConsume;
    }

    /**
     * Uses reflection to access the license's internal pools of local
     * consumptions, sends them to the server, clears them and saves the
     * license. Afterwards the license is checked again.
     */
    @SuppressWarnings("unchecked")
    private void syncConsumptions() {
        // There is nothing to sync without a license object; the following steps reach into its
        // private fields localConsumptions, localFeatureConsumptions and LOCK by reflection.
        if (licenseManager == null) {
            return;
        }
        try {
            SafeExecutor.run(() -> {
                assert licenseManager != null : "No license to sync consumptions for";
                final Field localConsumptionsField = licenseManager.getClass().getDeclaredField("localConsumptions");
                final Field localFeatureConsumptionsField = licenseManager.getClass()
                                                                          .getDeclaredField(
                                                                              "localFeatureConsumptions");
                final Field lockField = licenseManager.getClass().getDeclaredField("LOCK");
                localConsumptionsField.setAccessible(true);
                localFeatureConsumptionsField.setAccessible(true);
                lockField.setAccessible(true);
                final Map<String, Integer> featureQty =
                    (Map<String, Integer>)localFeatureConsumptionsField.get(licenseManager);
                final Integer qty = (Integer)localConsumptionsField.get(licenseManager);
                final Object lock = lockField.get(licenseManager);
                // With both counters empty, only the license recheck runs.
                if (qty == 0 && (featureQty == null || featureQty.size() == 0)) {
                    // If there's nothing to sync, don't bother
                    // but rather call sync in any case for the side-effect of updating licenseManager's copy.
                    licenseManager = licenseChecker.checkLicense(licenseManager);
                    return null;
                }
                // The object's own lock is held while the counters are sent and cleared, so code
                // using the same lock cannot change them mid-transfer.
                synchronized (lock) {
                    try {
                        if (qty != 0) {
                            licenseManager.getService().addConsumption(licenseManager.getIdentity(), qty);
                        }
                        if (featureQty != null) {
                            for (final Map.Entry<String, Integer> entries : featureQty.entrySet()) {
                                licenseManager.getService().addFeatureConsumption(licenseManager.getIdentity(), entries.getKey(), entries.getValue());
                            }
                        }
                        // clear values
                        localConsumptionsField.set(licenseManager, 0);
                        // Counters are reset only after every send succeeded; if a send throws,
                        // they keep their values for the next sync, yet the finally block still
                        // saves the object.
                        localFeatureConsumptionsField.set(licenseManager, new LinkedHashMap<String, Integer>());
                    } finally {
                        licenseManager.getRepository().save(licenseManager);
                    }
                }
                // Rechecking replaces the field with the object the checker returns, as in
                // validateLicense.
                licenseManager = licenseChecker.checkLicense(licenseManager);
                return null;
            }, exceptionTranslator::callAndTranslate, null);
        } catch (BaseException base) {
            // Ignore all failures such as invalid license format or network failure etc
            // we will pick up these on the next sync
        }
    }

    /**
     * Units reserved on the server but not yet consumed; shared by the reserve, consume and
     * release paths.
     */
    private int pendingConsumption;
    private Thread shutdownHook;

    /**
     * Be careful that LicenseManager is a singleton
     * and can be shared between potentially multiple
     * {@link LocalLicenseManager} instances
     */
    private void installShutdownHook() {
        // One hook per instance, so repeated configuration does not register duplicate release
        // hooks.
        if (shutdownHook != null) {
            debugLog("Shutdown hook installation aborted - hook already installed");
            return;
        }
        shutdownHook = new Thread(() -> {
            debugLog("Shutdown hook start");
            // Only CREATE_TESTS is released at exit, using the same zeroing release path.
            releaseConsumption(LicenseFeature2.CREATE_TESTS);
            debugLog("Shutdown hook finish");
        });

        Runtime.getRuntime().addShutdownHook(shutdownHook);
        debugLog("Shutdown hook installed");
    }

    private static void debugLog(final String message) {
        // Prints to standard error only when the system property
        // com.zalviren.shutdownhook.log.enabled equals true, ignoring case.
        final boolean enabled = Boolean.getBoolean("com.zalviren.shutdownhook.log.enabled");
        if (enabled) {
            System.err.println(message);
        }
    }

    private final Marker marker = LogConfig.verboseMarker();
    private static final Logger logger = LogConfig.getLoggerFor(LocalLicenseManager.class);

}
