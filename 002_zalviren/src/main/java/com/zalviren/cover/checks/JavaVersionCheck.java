/*
 * Maps the detected Java version to the selected one. A detection error is carried over unchanged.
 * A version whose key is absent from JavaVersion.javaVersionMap, or that appears in
 * JavaVersion.unsupportedVersions, becomes an unsupported-version error. Any other version is
 * selected as is.
 */
package com.zalviren.cover.checks;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;
import com.zalviren.cover.setup.ConfigKeys;

/** Check to determine if the Java version found is supported */
public final class JavaVersionCheck extends ProgressCheck {

  public JavaVersionCheck() {
    super(Rule.builder().provides(ConfigKeys.SELECTED_JAVA_VERSION).requires(ConfigKeys.DETECTED_JAVA_VERSION));
  }

  @Override
  protected final void verify(FactStore store, ProgressListener ignore) {
    if (ConfigKeys.DETECTED_JAVA_VERSION.getError(store).isPresent()) {
      ConfigKeys.SELECTED_JAVA_VERSION.setError(store, ConfigKeys.DETECTED_JAVA_VERSION.getError(store).get());
      return;
    }
    // Reached only when the detected fact has no error, so the value is read directly with get.
    JavaVersion selectedJavaVersion = ConfigKeys.DETECTED_JAVA_VERSION.getValue(store).get();
    // Either test alone rejects the version.
    if (!JavaVersion.javaVersionMap.containsKey(selectedJavaVersion.getVersionKey())
        || JavaVersion.unsupportedVersions.contains(selectedJavaVersion)) {
      ConfigKeys.SELECTED_JAVA_VERSION.setError(
          store, new BaseException(new UnsupportedJavaVersionMessage(selectedJavaVersion.toString())));
    } else {
      ConfigKeys.SELECTED_JAVA_VERSION.setValue(store, selectedJavaVersion);
    }
  }
}
