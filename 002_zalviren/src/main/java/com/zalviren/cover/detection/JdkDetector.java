/*
 * Decides whether a usable JDK is present by choosing a location from JavaHomeLocator and checking
 * that a javac can be found under it. The fact is either set to true or given a BaseException
 * carrying a JdkNotFoundMessage.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.system.JavaHomeLocator;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.JdkNotFoundMessage;
import com.zalviren.cover.setup.ConfigKeys;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * {@link Fact} detector for finding and caching the JDK in the current running environment.
 */
public class JdkDetector extends FactDetector {

  private static final Logger logger = LogConfig.getLoggerFor(JdkDetector.class);

  public JdkDetector() {
    super(builder().provides(ConfigKeys.DETECTED_JDK_IS_PRESENT));
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    try {
      final Optional<Path> env = JavaHomeLocator.fromEnvironment();
      env.map(Path::toString).orElse("not set");
      final Optional<Path> javaHome = JavaHomeLocator.fromJavaHome();
      javaHome.map(Path::toString).orElse("not set");
      // The environment location takes precedence; the fromJavaHome result is used when it is not
      // set.
      final Optional<Path> detected = env.isPresent() ? env : javaHome;

      // Neither source gave a location, so the message gets a null path and an empty candidate
      // list.
      if (!detected.isPresent()) {
        throw new BaseException(new JdkNotFoundMessage(null, Collections.emptyList()));
      }

      // A location alone is not enough; without a javac, the error carries that location and the
      // javac candidates JavaHomeLocator gives for it.
      if (!JavaHomeLocator.findJavac(detected.get()).isPresent()) {
        throw new BaseException(new JdkNotFoundMessage(detected.get(),
            JavaHomeLocator.javacCandidates(detected.get())));
      }

      // Only a BaseException is caught, so other exceptions escape without setting the fact.
      ConfigKeys.DETECTED_JDK_IS_PRESENT.setValue(store, Boolean.TRUE);
    } catch (final BaseException e) {
      ConfigKeys.DETECTED_JDK_IS_PRESENT.setError(store, e);
    }
  }

}
