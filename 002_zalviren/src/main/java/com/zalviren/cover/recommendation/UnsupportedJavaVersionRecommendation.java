/*
 * Checks the detected Java version: a detection error becomes a warning, and a detected version
 * that fails its support check becomes an error.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.DETECTED_JAVA_VERSION;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;

import java.util.Optional;

public class UnsupportedJavaVersionRecommendation extends RecommendationBase {

  public UnsupportedJavaVersionRecommendation() {
    super(builder()
        .requires(DETECTED_JAVA_VERSION)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    Optional<Throwable> error = DETECTED_JAVA_VERSION.getError(facts);
    Optional<BaseMessage> baseMessage = DETECTED_JAVA_VERSION.getMessage(facts);
    if (error.isPresent()) {
      assert (error.get() instanceof BaseException): "recommendation expected to be BaseException";
      recommendations.reportWarning(DETECTED_JAVA_VERSION, baseMessage,
          ((BaseException) error.get()).getBaseMessage());
    } else {
      // When there is no error, the get() relies on a value being present.
      JavaVersion javaVersion = DETECTED_JAVA_VERSION.getValue(facts).get();
      // The support check receives the javaVersionMap entry for the version's own major number;
      // for a major number with no entry, Map.get returns null and isSupported receives null.
      if (!javaVersion.isSupported(
          JavaVersion.javaVersionMap.get(javaVersion.getMajorVersion()))) {
        recommendations.reportError(DETECTED_JAVA_VERSION, baseMessage,
            new UnsupportedJavaVersionMessage(javaVersion.toString()));
      }
    }
  }

}
