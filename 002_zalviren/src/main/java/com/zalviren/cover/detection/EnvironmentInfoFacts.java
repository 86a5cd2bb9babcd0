package com.zalviren.cover.detection;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.messages.Messages2;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Publishes the CLASSPATH environment variable split into entries, and logs OS, charset, locale
 * and time zone at verbose level.
 */
public class EnvironmentInfoFacts extends FactDetector {
    private static final Logger logger = LogConfig.getLoggerFor(EnvironmentInfoFacts.class);
    private final Supplier<Map<String, String>> environmentSupplier;

    public EnvironmentInfoFacts() {
        // The map value is null when CLASSPATH is unset.
        this(() -> {
            Map<String, String> environment = new LinkedHashMap<>();
            environment.put("CLASSPATH", System.getenv("CLASSPATH"));
            return environment;
        });
    }

    /**
     * The environment comes from a supplier so a different map can stand in for the real
     * environment.
     */
    private EnvironmentInfoFacts(Supplier<Map<String, String>> environmentSupplier) {
        super(builder()
                .provides(ConfigKeys.DETECTED_ENVIRONMENT_CLASSPATH));
        this.environmentSupplier = environmentSupplier;
    }

    /**
     * Report on environment details.
     * @param factStore provides information from the detected environment.
     */
    @Override
    protected final void detect(FactStore factStore, ProgressListener listener) {
        String pathSeparator = File.pathSeparator;
        // Collect environment classpath details
        Map<String, String> environment = environmentSupplier.get();
        String classpath = environment.get("CLASSPATH");
        // Unset and empty CLASSPATH are treated the same and give no entries. With ":" as
        // separator, "a.jar:b.jar" gives [a.jar, b.jar]. Trailing empty pieces are dropped
        // ("a.jar:" gives [a.jar]), but leading ones are kept (":a.jar" gives ["", a.jar]).
        List<String> entries =
                classpath == null || classpath.isEmpty() ?
                        null : Arrays.asList(classpath.split(pathSeparator));
        // A null list becomes an empty Optional, so "no classpath" is reported rather than an
        // empty list.
        reportResult(factStore, ConfigKeys.DETECTED_ENVIRONMENT_CLASSPATH, Optional.ofNullable(entries));

        logger.info(LogConfig.verboseMarker(), MessageFormat.format(Messages2.osDetailsFormat,
                System.getProperty("os.name"),
                System.getProperty("os.arch"),
                System.getProperty("os.version")));
        logger.info(LogConfig.verboseMarker(), MessageFormat.format(Messages2.charsetFormat, Charset.defaultCharset()));
        logger.info(LogConfig.verboseMarker(), MessageFormat.format(Messages2.localeFormat, Locale.getDefault()));
        logger.info(LogConfig.verboseMarker(), MessageFormat.format(Messages2.timeZoneFormat, ZoneId.systemDefault()));
    }
}
