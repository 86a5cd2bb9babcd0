/*
 * Adds machine and software details to each Sentry event built by a client this helper is
 * registered with, as SentryErrorReporter does for each report. A static block reads debug image
 * ids from a properties resource once per class load. Each event then gets SYSTEM and SOFTWARE
 * contexts, the debug images if there are any, and the caller's message when it has visible text.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;
import io.sentry.event.interfaces.DebugMetaInterface;
import io.sentry.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.slf4j.Logger;

// custom Sentry builder for adding extra context details.
public class SentryContextHelper implements EventBuilderHelper {
    private static final Logger LOGGER = LogConfig.getLoggerFor(SentryContextHelper.class);
    private static final String[] PROGUARD_UUIDS;

    private final String message;
    private final String ideVersion;

    private final ReleaseVersion releaseInfo;

    static {
        Properties debugMeta = new Properties();
        // The resource name is resolved relative to this class's package. A missing resource
        // yields a null stream and leaves the properties empty.
        try (InputStream stream = SentryContextHelper.class.getResourceAsStream("sentry-debug-meta.properties")) {
            if (stream != null) {
                debugMeta.load(stream);
            }
        } catch (FileNotFoundException ignored) {
            // a missing debug meta file is not an error
        } catch (IOException | RuntimeException e) {
            LOGGER.error(Messages2.DEBUG_META_LOAD_FAILED, e);
        }
        // The ids are separated by '|', so "a|b" gives two entries. A missing or empty property
        // gives an empty array, and then no debug images are added.
        String ids = debugMeta.getProperty("io.sentry.ProguardUuids");
        if (!Util.isNullOrEmpty(ids)) {
            PROGUARD_UUIDS = ids.split("\\|");
        } else {
            PROGUARD_UUIDS = new String[]{};
        }
    }

    public SentryContextHelper(@Nullable String message, @Nullable String ideVersion,
            ReleaseVersion releaseInfo) {
        this.message = message;
        this.ideVersion = ideVersion;
        this.releaseInfo = releaseInfo;
    }

    @Override
    public void helpBuildingEvent(@Nullable EventBuilder builder) {
        if (builder == null) {
            return;
        }
        // LinkedHashMap keeps keys in insertion order, so iteration follows the order written
        // here.
        Map<String, Object> systemContext = new LinkedHashMap<>();
        systemContext.put("OS", System.getProperty("os.name"));
        systemContext.put("CPU", GeneratorUtils.cpuDescription());
        systemContext.put("MEMORY", GeneratorUtils.memoryDescription());

        Map<String, Object> softwareContext = new LinkedHashMap<>();
        softwareContext.put("IDE_VERSION", ideVersion);
        // The commit and channel parsed from the plugin's version fill these two keys. Both are
        // empty when the version did not match the expected pattern.
        softwareContext.put("IDE_API_VERSION", releaseInfo.commit);
        softwareContext.put("SKU", releaseInfo.channel);
        softwareContext.put("JAVA_RUNTIME", SystemInfo.JAVA_RUNTIME_VERSION);

        Map<String, Map<String, Object>> contexts = new LinkedHashMap<>();
        contexts.put("SYSTEM", systemContext);
        contexts.put("SOFTWARE", softwareContext);
        builder.withContexts(contexts);
        if (PROGUARD_UUIDS.length > 0) {
            final DebugMetaInterface debugMetaInterface = new DebugMetaInterface();
            for (String uuid : PROGUARD_UUIDS) {
                debugMetaInterface.addDebugImage(new DebugMetaInterface.DebugImage(uuid));
            }
            builder.withSentryInterface(debugMetaInterface);
        }
        // optional additional info
        if (!StringUtil.isEmptyOrSpaces(message)) {
            builder.withMessage(message);
            builder.withTag("with-info", "true");
        }
    }
}
