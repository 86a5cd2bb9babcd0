/*
 * Sends event counts to a Countly server through the Countly Java SDK. The constructor creates the
 * cache directory and configures the SDK with a custom device id and consent-gated events,
 * sessions and crash reporting. It then starts the SDK, begins a session and grants consent.
 * record turns each non-zero count into an event segmented by product, timestamp and tags, and
 * follows it with a session update. close ends the session and stops the SDK, and wipes the cache
 * directory if the SDK logged an error during startup.
 */
package com.zalviren.cover.analytics.countly;

import com.zalviren.combiner.events.QualifiedNames;
import com.zalviren.cover.analytics.api.AnalyticsSink;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.logging.LogSupport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import ly.count.sdk.ConfigCore;
import ly.count.sdk.Event;
import ly.count.sdk.internal.InternalConfig;
import ly.count.sdk.internal.Log;
import ly.count.sdk.java.Config;
import ly.count.sdk.java.Countly;
import ly.count.sdk.java.CountlyLifecycle;
import ly.count.sdk.java.internal.Device;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Basic analytics provider with Countly.
 */
public class CountlyAnalytics implements AnalyticsSink {

    private static final Logger logger = LogSupport.getLogger(CountlyAnalytics.class);
    private final String product;
    private final Path cacheDir;
    /**
     * Captured once, straight after SDK initialisation; errors logged later do not change it.
     */
    private boolean loggerErrored = false;

    public CountlyAnalytics(final String serverUrl, final String appVersion,
                            final String deviceId, final String product, final Path cacheDirectory, final String key) {
        this.product = product;
        this.cacheDir = cacheDirectory;

        try {
            // A failure is only logged, so construction goes on even without the directory.
            Files.createDirectories(cacheDirectory);
        } catch (IOException e) {
            logger.error(Messages.cannot_create_countly_cache_directory, this.cacheDir, e);
        }

        // The app version is set on the SDK's shared device object before the SDK is started.
        Device.dev.setAppVersion(appVersion);

        final Config config =
                new AnalyticsLoggerConfig(key, serverUrl)
                        .setLoggingLevel(ConfigCore.LoggingLevel.OFF)
                        .setDeviceIdStrategy(
                                Config.DeviceIdStrategy.CUSTOM_ID, deviceId)
                        .enableUsePOST()
                        .enableFeatures(
                                Config.Feature.Events,
                                Config.Feature.Sessions,
                                Config.Feature.CrashReporting)
                        .setRequiresConsent(true);

        // Initialise and immediately deinitialise the Countly Log
        InternalConfig internalConfig = new InternalConfig(config);
        new Log().init(internalConfig);
        Log.deinit();

        // Starts the SDK with the config whose logger class is AnalyticsLogger, which
        // isLoggerErrored later casts to.
        CountlyLifecycle.init(cacheDirectory.toFile(), config);
        // Must run after init, because it reads the logger held by the SDK.
        this.loggerErrored = isLoggerErrored();

        // Begins the session that record's events and updates go through.
        Countly.session().begin();

        // Grant consent for the enabled features
        Countly.onConsent(
                Config.Feature.Events,
                Config.Feature.Sessions,
                Config.Feature.CrashReporting
        );
    }


    /**
     * Ends the session, stops Countly and clears the cache directory if the logger has errored.
     */
    public void close() {
        Countly.session().end();
        CountlyLifecycle.stop(false);

        // The cache is cleared only when startup logging reported an error; otherwise it is left
        // in place.
        if (loggerErrored) {
            {
                try {
                    FileUtils.cleanDirectory(this.cacheDir.toFile());
                } catch (IOException e) {
                    // The failure is logged without its exception, and close still returns
                    // normally.
                    logger.warn(Messages.cannot_clear_countly_cache);
                }
            }
        }
    }

    /**
     * Reads the SDK's private logger field by reflection and casts it to AnalyticsLogger to get
     * its error flag. A missing or inaccessible field is logged and counts as no error, so the
     * method returns false.
     */
    private static boolean isLoggerErrored() {
        final AnalyticsLogger logger;
        try {
            final Field logField = Log.class.getDeclaredField("logger");
            logField.setAccessible(true);
            logger = (AnalyticsLogger) logField.get(Countly.session());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            CountlyAnalytics.logger.warn(Messages.cannot_get_countly_logger, e);
            return false;
        }
        return logger.getErrored();
    }

    @Override
    public final void record(final QualifiedNames counts) {
        final int times = counts.count;
        // A zero count sends nothing.
        if (times == 0) {
            return;
        }

        final Map<String, String> segmentation = new HashMap<>();
        segmentation.put("product", product);
        // Sent as whole epoch seconds in text, so an instant 1.7 s after the epoch gives "1".
        segmentation.put("timestamp", Long.toString(counts.timestamp.getEpochSecond()));
        // Tags go in last, so a tag named product or timestamp replaces the value set above.
        segmentation.putAll(counts.tags);

        final Event event = Countly
                .session()
                .event(counts.name)
                .setCount(times)
                .setSegmentation(segmentation);

        // An invalid event is reported and dropped. A valid one is recorded and followed by a
        // session update.
        if (event.isInvalid()) {
            logger.warn(Messages.log_countly_event_not_valid);
        } else {
            event.endAndRecord();
            Countly.session().update();
        }
    }

}
