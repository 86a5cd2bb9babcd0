package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.mockito.MockitoEnvironment;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.MockitoInlineMockMakerNotConfiguredMessage;
import com.zalviren.cover.message.environment.MockitoNotInstalledMessage;
import com.zalviren.cover.message.environment.MockitoStaticMockingNotSupportedMessage;
import com.zalviren.cover.setup.ConfigKeys;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.List;

import org.slf4j.Logger;

/**
 * Sets staticMocking to true only when classes are listed for static mocking and the selected
 * classpath supports it. Otherwise it records false or an error.
 */
public class MockitoFacts extends FactDetector {
    @SuppressWarnings("unused")
    private static final Logger logger = LogConfig.getLoggerFor(MockitoFacts.class);

    public MockitoFacts() {
        super(builder()
                .provides(ConfigKeys.DETECTED_STATIC_MOCKING)
                .requires(ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES, CommonsFacts.SELECTED_CLASSPATH));
    }

    /**
     * Detect support for static mocking
     * @param factStore provides information from the detected environment.
     */
    @Override
    public final void detect(FactStore factStore, ProgressListener listener) {
        // An empty list turns static mocking off with a plain false, not an error. The classpath
        // is then never inspected.
        List<String> mockingEnabled = ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES.getValue(factStore).get();
        if (mockingEnabled.isEmpty()) {
            ConfigKeys.DETECTED_STATIC_MOCKING.setValue(factStore, Boolean.FALSE);
            return;
        }

        Classpath setupClasspath = CommonsFacts.SELECTED_CLASSPATH.getValue(factStore).get();
        // The null parent means Mockito is looked up only on the selected classpath (plus
        // bootstrap classes), not on the classpath of this process. The loader is closed when the
        // block exits.
        try (URLClassLoader loader =
                     new URLClassLoader(setupClasspath.toUrls(), null)) {
            MockitoEnvironment mockito = new MockitoEnvironment(loader);
            // Checks run in order and only the first failure is recorded: missing Mockito, then
            // version below the check, then no inline mock maker.
            if (!mockito.isAvailable()) {
                ConfigKeys.DETECTED_STATIC_MOCKING.setError(factStore, new BaseException(new MockitoNotInstalledMessage()));
            } else if (!mockito.isAtLeast340()) {
                ConfigKeys.DETECTED_STATIC_MOCKING.setError(factStore, new BaseException(
                        new MockitoStaticMockingNotSupportedMessage(mockito.getVersion())
                ));
            } else if (!mockito.isInlineMockMaker()) {
                ConfigKeys.DETECTED_STATIC_MOCKING.setError(factStore, new BaseException(
                        new MockitoInlineMockMakerNotConfiguredMessage()
                ));
            } else {
                ConfigKeys.DETECTED_STATIC_MOCKING.setValue(factStore, Boolean.TRUE);
            }
        } catch (IOException e) {
            // An I/O failure, including one while closing the loader, is stored as the error for
            // staticMocking.
            ConfigKeys.DETECTED_STATIC_MOCKING.setError(factStore, e);
        }
    }
}
