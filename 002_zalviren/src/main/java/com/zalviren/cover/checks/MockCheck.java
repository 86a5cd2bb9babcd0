/*
 * Chooses the mock settings used downstream from the ones the user specified. The specified class
 * prefixes, static class names and enabled flag are copied to the selected facts only when a
 * Mockito framework was detected. Without one, both lists are set empty and mocking is disabled.
 * Non-empty selected lists are then announced to the progress listener.
 */
package com.zalviren.cover.checks;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.message.detector.MockPrefixesDetectedMessage;
import com.zalviren.cover.message.detector.MockStaticClassNamesDetectedMessage;
import com.zalviren.cover.setup.ConfigKeys;

import java.util.Collections;
import java.util.List;

public final class MockCheck extends ProgressCheck {

  public MockCheck() {
    super(
        Rule.builder()
            .provides(
                CommonsFacts.SELECTED_MOCK_CLASSES,
                CommonsFacts.SELECTED_MOCK_STATIC_CLASSES,
                CommonsFacts.SELECTED_MOCKS_ENABLED)
            .providesValue(
                ConfigKeys.SPECIFIED_MOCK_CLASSES,
                ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES,
                ConfigKeys.SPECIFIED_MOCKS_ENABLED,
                ConfigKeys.SELECTED_JAVA_VERSION)
            .requires(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK));
  }

  @Override
  protected final void verify(FactStore store, ProgressListener sink) {
    // All three specified values are read before the framework test, so they must hold values even
    // on the path that discards them.
    final List<String> mocks = ConfigKeys.SPECIFIED_MOCK_CLASSES.getValue(store).get();
    final List<String> staticMocks = ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES.getValue(store).get();
    final boolean enabled = ConfigKeys.SPECIFIED_MOCKS_ENABLED.getValue(store).get();
    if (!CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getValue(store).isPresent()) {
      CommonsFacts.SELECTED_MOCK_CLASSES.setValue(store, Collections.emptyList());
      CommonsFacts.SELECTED_MOCK_STATIC_CLASSES.setValue(store, Collections.emptyList());
      CommonsFacts.SELECTED_MOCKS_ENABLED.setValue(store, false);
      return;
    }
    CommonsFacts.SELECTED_MOCK_CLASSES.setValue(store, mocks);
    CommonsFacts.SELECTED_MOCK_STATIC_CLASSES.setValue(
        store, staticMocks);
    CommonsFacts.SELECTED_MOCKS_ENABLED.setValue(store, enabled);
    // Reporting follows the three setValue calls, and an empty list sends no message, so each list
    // yields at most one progress message.
    if (!mocks.isEmpty()) {
      sink.onProgressStart(
          CommonsFacts.SELECTED_MOCK_CLASSES, new MockPrefixesDetectedMessage(mocks));
    }
    if (!staticMocks.isEmpty()) {
      sink.onProgressStart(
          CommonsFacts.SELECTED_MOCK_STATIC_CLASSES,
          new MockStaticClassNamesDetectedMessage(staticMocks));
    }
  }
}
