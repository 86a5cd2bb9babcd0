package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.message.detector.BasicProgressInfoMessage;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.messages.Messages2;

/** Detect the classpath used for generating tests. */
public final class ClasspathDetector extends FactDetector {

  private final GenerationContext classpathSource;

  /**
   * Creates an instance that reads the classpath from the <code>classpathSource</code>.
   *
   * @param classpathSource the classpath source that provides the classpath.
   */
  public ClasspathDetector(GenerationContext classpathSource) {
    // Provides only SELECTED_CLASSPATH, taken unchanged from the generation context.
    super(builder().provides(CommonsFacts.SELECTED_CLASSPATH));
    this.classpathSource = classpathSource;
  }

  @Override
  protected final void detect(FactStore facts, ProgressListener listener) {
    // The context is queried on every detect call, not once at construction.
    Classpath classpath = classpathSource.getClasspath();
    CommonsFacts.SELECTED_CLASSPATH.setValue(facts, classpath);
    listener.onProgressEnd(
        CommonsFacts.SELECTED_CLASSPATH, new BasicProgressInfoMessage(Messages2.CLASSPATH_SELECTED));
  }
}
