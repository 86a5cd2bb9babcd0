/*
 * Sorts the Mockito detection error by its message type once mocks are enabled. A skipped
 * detection is ignored and a missing dependency is an error. An unsupported version is also an
 * error, except on Java major version 17, where it is a warning. Error messages of any other type
 * produce no report.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_MOCKITO_FRAMEWORK;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_JAVA_VERSION;
import static com.zalviren.cover.setup.ConfigKeys.SPECIFIED_MOCKS_ENABLED;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;

import java.util.Optional;

public class MockitoRecommendation extends RecommendationBase {

  public MockitoRecommendation() {
    super(builder()
      .providesError(DETECTED_MOCKITO_FRAMEWORK)
      .providesValue(DETECTED_JAVA_VERSION, SPECIFIED_MOCKS_ENABLED)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    
    if (!SPECIFIED_MOCKS_ENABLED.isTrue(facts)) {
      // Mocks are disabled so a message does not need to
      // be prepared for missing or unsupported Mockito:
      return;
    }

    // The get() relies on the Mockito fact holding an error whenever mocks are enabled; message is
    // the fact's own message, and it is passed along with the error's base message.
    Throwable baseThrowable = DETECTED_MOCKITO_FRAMEWORK.getError(facts).get();
    Optional<BaseMessage> message = DETECTED_MOCKITO_FRAMEWORK.getMessage(facts);

    if (BaseException.messageInstanceOf(baseThrowable,
        FactDetectionSkippedMessage.class)) {
      // Detection of Mockito was skipped, so there is nothing to report:
      return;
    }

    assert(baseThrowable instanceof BaseException) : "DETECTED_MOCKITO_FRAMEWORK error must be BaseException";

    // Read before the type checks so that every report branch passes the same cause.
    BaseMessage baseMessage = ((BaseException) baseThrowable).getBaseMessage();

    if (BaseException.messageInstanceOf(baseThrowable,
        MissingDependencyMessage.class)) {
      // The Mockito dependency is missing:
      recommendations.reportError(DETECTED_MOCKITO_FRAMEWORK, message, baseMessage);
    } else if (BaseException.messageInstanceOf(baseThrowable,
        UnsupportedDependencyMessage.class)) {
      // The Mockito dependency is unsupported; on Java 17 this is just
      // a warning:
      JavaVersion javaVersion = DETECTED_JAVA_VERSION.getValue(facts).get();

      // For example, major version 11 or 21 reports an error and returns, while 17 falls through
      // to the warning.
      if (javaVersion.getMajorVersion() != 17) {
        recommendations.reportError(DETECTED_MOCKITO_FRAMEWORK, message, baseMessage);
        return;
      }

      recommendations.reportWarning(DETECTED_MOCKITO_FRAMEWORK,
          message, baseMessage);

    }
  }

}
