/*
 * Checks that Mockito can initialise on the selected classpath by loading its Plugins class in a
 * separate URLClassLoader and calling getMockMaker reflectively. The fact becomes true unless a
 * MockitoInitializationException appears somewhere in the cause chain of a failure. In that case,
 * the exception's message lines and its cause become the error.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.MockitoInitializationMessage;
import com.zalviren.cover.setup.ConfigKeys;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.slf4j.Logger;

public class MockitoInitDetector extends FactDetector {

  public MockitoInitDetector() {
    super(builder().provides(ConfigKeys.DETECTED_MOCKITO_INITIALIZATION)
        .providesValue(CommonsFacts.SELECTED_CLASSPATH, CommonsFacts.DETECTED_MOCKITO_FRAMEWORK));
  }

  private static final Logger logger = LogConfig.getLoggerFor(MockitoInitDetector.class);

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    final ClassLoader originalCL = Thread.currentThread().getContextClassLoader();

    final Classpath classpathWithExplicitURLClassLoader =
        CommonsFacts.SELECTED_CLASSPATH.getValue(store).get();
    BaseException error = null;
    try {
      // With a null parent the loader delegates only to the bootstrap loader, not to this tool's
      // own classpath, and try-with-resources closes it before the finally restores the context
      // loader.
      try (URLClassLoader mockitoURLClassLoader =
          new URLClassLoader(classpathWithExplicitURLClassLoader.toUrls(), null)) {
        // Attempt to create a mock maker
        Thread.currentThread().setContextClassLoader(mockitoURLClassLoader);
        final Class<?> plugins = mockitoURLClassLoader
            .loadClass("org.mockito.internal.configuration.plugins.Plugins");
        final Method getMockMaker = plugins.getDeclaredMethod("getMockMaker");
        final Object mockMaker = getMockMaker.invoke(null);
        mockMaker.hashCode();
      }
    } catch (final IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
      // Iterate through the exception chain
      Throwable cause = e;
      // We need to search the stack trace without initialising Mockito classes
      while (cause != null) {
        // The loop does not stop at a match, so when two such exceptions are nested, the deeper
        // one's message ends up in the error; a failure without one leaves error null, and the
        // fact is still set to true.
        if ("org.mockito.exceptions.base.MockitoInitializationException"
            .equals(cause.getClass().getName())) {
          // The trimmed message is split into lines, so "a\nb" becomes the list [a, b].
          error = new BaseException(new MockitoInitializationMessage(
              Arrays.asList(cause.getMessage().trim().split("\\n")), cause.getCause()));
        }
        // Go to next cause
        cause = cause.getCause();
      }
    } finally {
      // Reset context class loader
      Thread.currentThread().setContextClassLoader(originalCL);
    }

    if (error == null) {
      ConfigKeys.DETECTED_MOCKITO_INITIALIZATION.setValue(store, Boolean.TRUE);
    } else {
      ConfigKeys.DETECTED_MOCKITO_INITIALIZATION.setError(store, error);
    }
  }

}
