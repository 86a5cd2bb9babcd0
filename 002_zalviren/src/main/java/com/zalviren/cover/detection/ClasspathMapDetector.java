/*
 * Reads the selected classpath from the fact store, hands it to SpringCompatibility, and stores
 * that object's artifact-to-version map as the detected library map. Any exception along the way
 * is recorded as the fact's error instead of a value.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.SpringCompatibility;

import java.util.LinkedHashMap;

/**
 * {@link Fact} detector for finding and caching the map between artifact identifiers and detected versions in the
 * current running environment.
 */
public final class ClasspathMapDetector extends FactDetector {

  public ClasspathMapDetector() {
    super(builder()
        .providesValue(CommonsFacts.SELECTED_CLASSPATH)
        .provides(ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP));
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    try {
      final Classpath resolved = CommonsFacts.SELECTED_CLASSPATH.getValue(store).get();
      final SpringCompatibility compatibility = new SpringCompatibility(resolved);
      // The map is copied into a new LinkedHashMap, which keeps the iteration order of the
      // returned map while giving the store its own instance.
      ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP.setValue(store, new LinkedHashMap<>(compatibility.getArtifactVersions()));
    } catch (final Exception e) {
      ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP.setError(store, e);
    }
  }

}
